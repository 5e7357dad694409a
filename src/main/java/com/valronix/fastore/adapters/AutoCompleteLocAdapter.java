/*
 * Supplies place-name suggestions to an AutoCompleteTextView. autoCompletePlacesLoadData asks the
 * Places geo-data API for predictions matching the given text and waits for the answer on a
 * background thread. It then copies the predictions and, on the UI thread, replaces the adapter
 * contents and attaches the adapter to the text view again. The local list mirrors what passes
 * through clear and addAll, and getCount and getView read only that list. The filter narrows
 * nothing and only triggers a redraw, so the rows shown are exactly the last loaded results.
 */
package com.valronix.fastore.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valronix.fastore.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import static com.valronix.fastore.common.Utils.findView;

public class AutoCompleteLocAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private Context context;
    /**
     * Holds the buffer from the latest request. It is released inside doInBackground, so the rows
     * are served from the frozen copies in list instead.
     */
    public AutocompletePredictionBuffer autocompletePredictions;
    /**
     * Mirrors every item passed to addAll and is emptied by clear; getCount and getView read this
     * list rather than the base adapter's storage.
     */
    public ArrayList<AutocompletePrediction> list= new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private AutoCompleteTextView autoCompleteTextView;


    public AutoCompleteLocAdapter(Context context, GoogleApiClient googleApiClient, AutoCompleteTextView autoCompleteTextView) {
        super(context, R.layout.list_item_city);
        this.context = context;
        this.googleApiClient = googleApiClient;
        this.autoCompleteTextView= autoCompleteTextView;
    }

    @Override
    public void addAll(Collection<? extends AutocompletePrediction> collection) {
        // Both stores are updated so that the base adapter and getCount, which reads list, report
        // the same rows.
        list.addAll(collection);
        super.addAll(collection);
    }

    @Override
    public void clear() {
        list.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        // Row count comes from list, so only items added through the overridden addAll appear.
        return list.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View layout = view;
        // A recycled row is reused as is; a new row is inflated only when none is passed in.
        if (null == layout) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.list_item_city, parent, false);
        }

        TextView cityName = findView(layout, R.id.city_name);
        try {
            // getFullText(null) yields the plain text with no styling. If it throws
            // IllegalArgumentException, the text view keeps whatever text it already had.
            cityName.setText(list.get(position).getFullText(null));
        } catch (IllegalArgumentException e) {
        }

        return layout;
    }

    @Override
    public Filter getFilter() {
        // Typing never narrows the rows, because performFiltering returns an empty result and
        // publishResults only redraws; new rows come only from autoCompletePlacesLoadData.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                notifyDataSetChanged();
            }
        };
    }

    public void autoCompletePlacesLoadData(String constraint) {
        // The bounds contain just the single point at latitude 0, longitude 0.
        LatLngBounds bounds = LatLngBounds.builder().include(new LatLng(0, 0)).build();
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(5).build();
        // The request starts here on the calling thread, and its PendingResult is awaited later in
        // the background task.
        PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint, bounds, autocompleteFilter);

        new AsyncTask<Void, Void, ArrayList<AutocompletePrediction>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<AutocompletePrediction> doInBackground(Void... voids) {
                // await blocks for up to 60 seconds, which is why it runs in doInBackground. If
                // the wait fails or times out, the status is not successful and an empty list is
                // returned.
                autocompletePredictions = result.await(60, TimeUnit.SECONDS);
                ArrayList<AutocompletePrediction> autocompletesPlaces= new ArrayList<>();
                // Confirm that the query completed successfully, otherwise return an empty list
                final com.google.android.gms.common.api.Status status = autocompletePredictions.getStatus();
                // On failure the buffer is released and an empty list is returned, so the view is
                // simply cleared. On success it is released once frozen copies are taken.
                if (!status.isSuccess()) {
                    autocompletePredictions.release();
                } else {
                    // Copy the results into our own data structure
                    for (AutocompletePrediction prediction : autocompletePredictions) {
                        // freeze makes copies that stay valid after the buffer is released on the
                        // next step.
                        autocompletesPlaces.add(prediction.freeze());
                    }
                    autocompletePredictions.release();
                }

                return autocompletesPlaces;
            }

            @Override
            protected void onPostExecute(ArrayList<AutocompletePrediction> predictions) {
                // Runs on the UI thread. clear comes before addAll so the old results are
                // replaced, not appended: with 3 old and 5 new predictions, getCount becomes 5,
                // not 8.
                clear();
                addAll(predictions);
                notifyDataSetChanged();
                autoCompleteTextView.setAdapter(AutoCompleteLocAdapter.this);
            }
        }.execute();
    }
}
