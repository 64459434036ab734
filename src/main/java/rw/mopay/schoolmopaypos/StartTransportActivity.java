/*
 * Loads the school's buses and routes from the server and lists them in two spinners beside a
 * fixed direction spinner, then opens TransportActivity with the chosen bus, route and direction.
 * onCreate builds the two adapters over the shared buses and routes lists, populateView binds the
 * views and the start handler, and getData fills the lists from one GET request. The adapters read
 * those lists by position, so the lists are filled first and the adapters notified afterwards, in
 * the request's callback. Nothing can start until both spinners have a selection, which needs at
 * least one bus and one route in the response.
 */
package rw.mopay.schoolmopaypos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.model.Buses;
import rw.mopay.model.Routes;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class StartTransportActivity extends AppCompatActivity {

    /**
     * Base address for API calls; getData appends the endpoint and the school id to it.
     */
    String server = "https://school-api.example/api/";

    ProgressBar prb;
    TextView txterror;
    Spinner spbus, spway, sproute;
    Button btnstart;

    SharedPreferences preferences;
    HttpRequest req;

    /**
     * Backing list for bAdapter; ArrayAdapter keeps this same list, so entries added in getData
     * appear after notifyDataSetChanged without handing them to the adapter again.
     */
    ArrayList<Buses> buses = new ArrayList<>();
    /**
     * Backing list for rAdapter, filled the same way; spinner positions index straight into it.
     */
    ArrayList<Routes> routes = new ArrayList<>();

    ArrayAdapter bAdapter, rAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_transport);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The adapters must exist before populateView sets them on the spinners and before
        // getData's callback notifies them.
        bAdapter = new BusesAdapter();
        rAdapter = new RouteAdapter();

        populateView();
        // Runs after populateView because getData uses txterror and prb, which populateView looks
        // up.
        getData();

    }

    private void populateView() {

        prb = findViewById(R.id.prb);
        txterror = findViewById(R.id.txterror);

        spbus = findViewById(R.id.spbus);
        spway = findViewById(R.id.spway);
        sproute = findViewById(R.id.sproutes);
        btnstart = findViewById(R.id.btnstart);

        spbus.setAdapter(bAdapter);
        sproute.setAdapter(rAdapter);
        // Direction choices are fixed; the selected position goes to TransportActivity as the way
        // extra, 0 for home to school and 1 for school to home.
        spway.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, new String[]{"Home ---> School", "School ---> Home"}));

        btnstart.setOnClickListener(view -> {

            // Spinner reports -1 when nothing is selected, which is the case while its list is
            // empty, for example before the request returns or when the server sent no buses.
            if (spbus.getSelectedItemPosition() == -1){
                Toast.makeText(StartTransportActivity.this, getString(R.string.select_bus), Toast.LENGTH_SHORT).show();
            }else if (sproute.getSelectedItemPosition() == -1){
                Toast.makeText(StartTransportActivity.this, getString(R.string.select_route), Toast.LENGTH_SHORT).show();
            }else {
                // Both positions are valid here and match indexes in buses and routes, because
                // each adapter is backed by that list.
                Intent intent = new Intent(StartTransportActivity.this, TransportActivity.class);
                intent.putExtra("bus", buses.get(spbus.getSelectedItemPosition()).getId());
                intent.putExtra("bus_title", buses.get(spbus.getSelectedItemPosition()).getPlate());
                intent.putExtra("bus_place", buses.get(spbus.getSelectedItemPosition()).getPlaces());
                intent.putExtra("route", routes.get(sproute.getSelectedItemPosition()).getId());
                intent.putExtra("route_title", routes.get(sproute.getSelectedItemPosition()).getTitle());
                intent.putExtra("route_details", routes.get(sproute.getSelectedItemPosition()).getDetails());
                intent.putExtra("way", spway.getSelectedItemPosition());

                startActivity(intent);
                // finish removes this screen, so going back from TransportActivity does not return
                // here.
                finish();
            }

        });

    }

    private void getData() {

        req = new HttpRequest(this);
        // Hides any earlier error before the new request starts.
        txterror.setVisibility(View.GONE);

        // The school id comes from the H_SK_ID preference, or 0 when it was never stored; for id
        // 12 the URL ends in get_transport_data/12.
        String url = server + "get_transport_data/" + preferences.getInt("H_SK_ID", 0);
        Log.e("URL", url);

        req.progress(prb).get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {

                // A null object means no JSON body came back; the status text is shown after the
                // error label.
                if (object == null){
                    txterror.setVisibility(View.VISIBLE);
                    txterror.setText(getString(R.string.lbl_error) + status);
                }else {
                    try {
                        // A body with an error key is a server failure; its message is shown and
                        // neither list is touched.
                        if (object.has("error")){
                            txterror.setVisibility(View.VISIBLE);
                            txterror.setText(getString(R.string.lbl_error) + object.getString("error"));
                        }else {
                            // getJSONArray throws when buses or routes is missing or is not an
                            // array, which also lands in the catch below.
                            JSONArray bss = object.getJSONArray("buses");
                            JSONArray rtes = object.getJSONArray("routes");

                            // Every listed key is required. getInt and getString throw
                            // JSONException when one is missing, which jumps to the catch below,
                            // skips the notify calls and shows the error.
                            for (int i=0; i<bss.length(); i++){
                                JSONObject bdata = bss.getJSONObject(i);
                                // Entries are appended and never cleared, so each call of getData
                                // adds to whatever the lists already hold.
                                buses.add(new Buses(bdata.getInt("id"), bdata.getString("car_maker"), bdata.getString("car_model"), bdata.getString("plate"), bdata.getInt("places")));
                            }

                            for (int i=0; i<rtes.length(); i++){
                                JSONObject rdata = rtes.getJSONObject(i);
                                routes.add(new Routes(rdata.getInt("id"), rdata.getString("title"), rdata.getString("details"), rdata.getInt("price")));
                            }

                            // Notifying after both loops lets each spinner redraw once with its
                            // full list.
                            bAdapter.notifyDataSetChanged();
                            rAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        txterror.setVisibility(View.VISIBLE);
                        txterror.setText(getString(R.string.lbl_error) + e.getMessage());
                    }
                }

            }
        });

    }

    /**
     * Shows each bus as two lines, with make, model and seat count on top and the plate below, in
     * both the closed spinner and its drop-down.
     */
    private class BusesAdapter extends ArrayAdapter {

        @SuppressLint("ViewHolder")
        public BusesAdapter(){
            super(StartTransportActivity.this, R.layout.two_row, buses);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View v = convertView;
            // Reuses convertView when the spinner supplies one and inflates two_row only
            // otherwise.
            if (v == null){v = getLayoutInflater().inflate(R.layout.two_row, parent, false);}
            TextView txt1 = v.findViewById(R.id.txt1);
            TextView txt2 = v.findViewById(R.id.txt2);

            Buses bus = buses.get(position);
            // For a bus with make M, model K and 30 places, the first line reads M K #30.
            txt1.setText(bus.getMake() + " " + bus.getModel() + " #" + bus.getPlaces());
            txt2.setText(bus.getPlate());

            return v;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View v = convertView;
            if (v == null){v = getLayoutInflater().inflate(R.layout.two_row, parent, false);}
            TextView txt1 = v.findViewById(R.id.txt1);
            TextView txt2 = v.findViewById(R.id.txt2);

            // Same rows as getView, so the open list matches the closed spinner.
            Buses bus = buses.get(position);
            txt1.setText(bus.getMake() + " " + bus.getModel() + " #" + bus.getPlaces());
            txt2.setText(bus.getPlate());

            return v;
        }
    }

    /**
     * Shows each route with its title on the first line and its details on the second; the price
     * parsed in getData is not displayed.
     */
    private class RouteAdapter extends ArrayAdapter {

        @SuppressLint("ViewHolder")
        public RouteAdapter(){
            super(StartTransportActivity.this, R.layout.two_row, routes);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View v = convertView;
            if (v == null){v = getLayoutInflater().inflate(R.layout.two_row, parent, false);}
            TextView txt1 = v.findViewById(R.id.txt1);
            TextView txt2 = v.findViewById(R.id.txt2);

            Routes route = routes.get(position);
            txt1.setText(route.getTitle());
            txt2.setText(route.getDetails());

            return v;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View v = convertView;
            if (v == null){v = getLayoutInflater().inflate(R.layout.two_row, parent, false);}
            TextView txt1 = v.findViewById(R.id.txt1);
            TextView txt2 = v.findViewById(R.id.txt2);

            Routes route = routes.get(position);
            txt1.setText(route.getTitle());
            txt2.setText(route.getDetails());

            return v;
        }

    }

}
