/*
 * Applies one typeface to text views, either to a single view or to every TextView found by
 * walking a view tree depth first; the typeface is fixed when the object is built.
 */
package rw.mopay.schoolmopaypos;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Font Crawler helper class
 *
 */
public class FontChangeCrawler {
    private Typeface typeface;

    public FontChangeCrawler(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Loads the font from the app's assets folder; Typeface.createFromAsset throws if the file
     * can't be loaded.
     */
    public FontChangeCrawler(AssetManager assets) {
        String fontPath ="font/AvenirLight.otf";
        typeface = Typeface.createFromAsset(assets, fontPath);
    }

    /**
     * Only the children of viewTree are visited, not viewTree itself; Button and EditText count as
     * TextViews here.
     */
    public void replaceFonts(ViewGroup viewTree) {
        View child;
        for(int i = 0; i < viewTree.getChildCount(); ++i) {
            child = viewTree.getChildAt(i);
            if(child instanceof ViewGroup) {
                // recursive call
                replaceFonts((ViewGroup)child);
            } else if(child instanceof TextView) {
                // base case
                ((TextView)child).setTypeface(typeface);
            }
        }
    }
    public void replaceFontsText(TextView txtv) {
        txtv.setTypeface(typeface);

    }


}
