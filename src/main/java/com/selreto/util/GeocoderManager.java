/*
 * Runs Android Geocoder lookups off the main thread. Each getFrom call returns a Request whose
 * constructor immediately starts an AsyncTask on the thread pool. The anonymous subclass supplies
 * geocode(), which runs in doInBackground. The receiver then gets both the Request and the
 * addresses on the main thread, so a caller can match a reply to the request it holds.
 */
package com.selreto.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

public class GeocoderManager {
    private final Geocoder geocoder;

    public GeocoderManager(Geocoder geocoder) {
        this.geocoder = geocoder;
    }

    public interface ResultReceiver {
        void onGeocoderResult(Request geocoderRequest, List<Address> addresses);
    }

    public Request getFromLocation(ResultReceiver resultReceiver, final double latitude, final double longitude, final int maxResults) {
        return new Request(resultReceiver) {
            @Override
            protected List<Address> geocode() throws IOException {
                return geocoder.getFromLocation(latitude, longitude, maxResults);
            }
        };
    }

    public Request getFromLocationName(ResultReceiver resultReceiver, final String locationName, final int maxResults) {
        return new Request(resultReceiver) {
            @Override
            protected List<Address> geocode() throws IOException {
                return geocoder.getFromLocationName(locationName, maxResults);
            }
        };
    }

    public abstract class Request {
        private class Task extends AsyncTask<Void, Void, List<Address>> {
            @Override
            protected List<Address> doInBackground(Void... voids) {
                List<Address> addresses = null;

                try {
                    // An IOException is logged and the receiver is handed null instead of a list.
                    addresses = geocode();
                } catch (IOException e) {
                    Log.e(e);
                }

                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);
                resultReceiver.onGeocoderResult(Request.this, addresses);
            }
        }

        private final ResultReceiver resultReceiver;
        private final Task task;

        private Request(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
            this.task = new Task();
            // The task starts in the constructor, so creating a Request is enough to run the
            // lookup and there is no separate start call.
            this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void cancel() {
            // cancel(true) may interrupt the lookup; a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so the receiver is then not notified.
            task.cancel(true);
        }

        protected abstract List<Address> geocode() throws IOException;
    }
}
