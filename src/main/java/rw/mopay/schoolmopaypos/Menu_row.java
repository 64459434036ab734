/*
 * Holds the three views of one menu row (the container, title and description), set once by the
 * constructor and returned by its getters.
 */
package rw.mopay.schoolmopaypos;

import android.widget.LinearLayout;
import android.widget.TextView;

public class Menu_row {
    TextView  txttitle, txtdesc;
    LinearLayout lnlmain;

    public Menu_row(LinearLayout lnlmain, TextView txttitle, TextView txtdesc){
        this.txttitle = txttitle;
        this.txtdesc = txtdesc;
        this.lnlmain = lnlmain;
    }

    public TextView getTxttitle() {
        return txttitle;
    }

    public TextView getTxtdesc() {
        return txtdesc;
    }

    public LinearLayout getLnlmain() {
        return lnlmain;
    }
}
