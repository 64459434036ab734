/*
 * RecyclerView adapter that shows leave requests, one leave_data_item row per Leave. Each bind
 * fills type, day count, reason, dates, address and a coloured status from the Leave, and fills
 * the name from shared preferences.
 */
package rw.mopay.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rw.mopay.model.Leave;
import rw.mopay.schoolmopaypos.R;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.MyViewHolder> {

    private Context mContext;
    private List<Leave> requestList;
    /**
     * Read on each bind for the name shown in every row.
     */
    SharedPreferences preferences;


    /**
     * Looks up each row view once so binding reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, type, day_request, from_date, to_date, reason, address, status;


        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            type = view.findViewById(R.id.type);
            reason = view.findViewById(R.id.reason);
            day_request = view.findViewById(R.id.days);
            from_date = view.findViewById(R.id.dFrom);
            to_date = view.findViewById(R.id.dTo);
            address = view.findViewById(R.id.address);
            status = view.findViewById(R.id.status);

        }
    }


    public LeaveAdapter(List<Leave> requestList, Context context) {
        this.requestList = requestList;
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leave_data_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Leave request = requestList.get(position);
        // Every row shows the same name, stored under soma_name, or an empty string when that key
        // is unset.
        holder.name.setText(preferences.getString("soma_name",""));
        holder.type.setText(request.getTypeStr(mContext));
        // The count is followed by fixed English text, so 3 shows as "3 Days".
        holder.day_request.setText(request.getDay_request() + " Days");
        holder.reason.setText(request.getReason());
        holder.from_date.setText(request.getFrom_date());
        holder.to_date.setText(request.getTo_date());
        holder.address.setText(request.getAddress());

        // Text and colour both come from the Leave, and both are set on every bind so recycled
        // rows never keep stale values.
        holder.status.setText(request.getStatusStr(mContext));
        holder.status.setTextColor(request.getStatusColor());

    }

    @Override
    public int getItemCount() {
        // The row count always follows the current list size.
        return requestList.size();
    }

}
