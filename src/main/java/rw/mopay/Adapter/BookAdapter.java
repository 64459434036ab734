/*
 * RecyclerView adapter that lists borrowed-book records, one library_data_item row each. A row
 * with status 1 shows a coloured status label. A row with status 0 shows a return button that asks
 * for confirmation and then posts the record id to the server's save_return_book endpoint with a
 * progress dialog. When the response holds "success", it calls RefreshCallback.refreshList so the
 * owner can reload the list.
 */
package rw.mopay.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rw.mopay.model.BookRecord;
import rw.mopay.schoolmopaypos.R;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public abstract class BookAdapter extends RecyclerView.Adapter<BookAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Stored as passed in. The adapter shows the caller's later changes only after RecyclerView is
     * told about them.
     */
    private List<BookRecord> requestList;
    RefreshCallback callback;
    SharedPreferences preferences;

    /**
     * Implemented by the owner of the list. It is called only after a return succeeds.
     */
    public interface RefreshCallback{
        void refreshList();
    }
    /**
     * Looks up each row view once so later binds reuse these references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name,ac_year,author,from_date,to_date,status,book_nbr;
        public Button btnReturn;


        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            author = view.findViewById(R.id.book_author);
            ac_year = view.findViewById(R.id.academic_year);
            from_date = view.findViewById(R.id.dFrom);
            to_date = view.findViewById(R.id.dTo);
            book_nbr = view.findViewById(R.id.book_nbr);
            status = view.findViewById(R.id.status);
            btnReturn = view.findViewById(R.id.btnStatus);

        }
    }


    public BookAdapter(List<BookRecord> requestList, Context context, RefreshCallback callback) {
        this.requestList = requestList;
        this.callback = callback;
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_data_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        BookRecord request = requestList.get(position);
        holder.name.setText(request.getTitle());
        // The int is turned into text explicitly, because setText(int) would treat it as a string
        // resource id.
        holder.ac_year.setText(Integer.toString(request.getAcademic_year()));
        holder.from_date.setText(request.getBorrow_date());
        holder.to_date.setText(request.getReturn_due_date());
        // The view named book_nbr receives the term text.
        holder.book_nbr.setText(request.getTermStr(mContext));
        holder.author.setText(request.getAuthor());

        // Only statuses 1 and 0 are handled. Any other value leaves the recycled row's visibility
        // and click listener as an earlier bind left them.
        if (request.getStatus() == 1) {
            holder.status.setText(request.getStatusStr(mContext));
            holder.status.setTextColor(request.getStatusColor());
            holder.btnReturn.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
        }else if (request.getStatus() == 0) {
            // The lambda captures this row's record, and a later bind replaces the listener.
            holder.btnReturn.setOnClickListener(v -> {
                SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText(mContext.getString(R.string.are_u_sure))
                        .setContentText(mContext.getString(R.string.want_return)+"\n"+request.getTitle())
                        .setConfirmText(mContext.getString(R.string.submit))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The confirmation closes before the request starts, and pDialog2
                                // is handed to HttpRequest.progress.
                                sDialog.dismiss();
                                SweetAlertDialog pDialog2 = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                                pDialog2.setTitle(mContext.getString(R.string.please_wait));

                                // The request body has a single key, record_id.
                                Map map = new HashMap<>();
                                map.put("record_id", request.getId());

                                String server = "https://school-portal.example/api/";
                                new HttpRequest(mContext).progress(pDialog2).post(server + "save_return_book",
                                        map, new Callback() {
                                            @Override
                                            public void HttpCallback(JSONObject res, int code, String error) {
                                                // A null response is shown as an error toast with
                                                // the error text.
                                                if (res == null) {
                                                    Toast.makeText(mContext, mContext.getString(R.string.lbl_error) + error, Toast.LENGTH_LONG).show();
                                                } else try {
                                                    // "error" is checked before "success". Without
                                                    // either key, "message" is shown, and if that key is
                                                    // also missing getString throws, so no toast
                                                    // appears.
                                                    if (res.has("error")) {
                                                        Toast.makeText(mContext, mContext.getString(R.string.oops) + res.getString("error"), Toast.LENGTH_LONG).show();
                                                    } else if (res.has("success")) {
                                                        Toast.makeText(mContext, mContext.getString(R.string.book_returned), Toast.LENGTH_SHORT).show();
                                                        // The list is reloaded only after a successful
                                                        // return.
                                                        callback.refreshList();
                                                    } else
                                                        Toast.makeText(mContext, mContext.getString(R.string.oops) + res.getString("message"), Toast.LENGTH_LONG).show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                            }
                        })
                        .setCancelButton(mContext.getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Cancel only closes the dialog, and nothing is sent.
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .show();

            });

            holder.btnReturn.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return requestList.size();
    }

}
