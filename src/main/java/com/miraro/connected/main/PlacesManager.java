/*
 * Wraps the Places client in a lazily created singleton. Each place request first checks for a
 * client. Without one, it queues a lambda that re-enters the same request and starts an
 * initialization on the TaskManager executor. That initialization creates the client only when
 * location is enabled and granted and Places is supported, and then posts the queued lambdas to
 * the main thread. findCurrentPlace picks a likely place, fetches its details through fetchPlace
 * and keeps the result as selectedPlace, which findPredictions uses to bias address autocomplete.
 */
package com.miraro.connected.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.eventbus.Event2;
import app.eventbus.Filter;
import app.events.AppEvent;
import c.i.a.async.TaskManager;
import app.ui.util.MathUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.miraro.connected.R;
import com.miraro.connected.energy.PlaceAddress;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlacesManager implements Filter {

    private static PlacesManager instance;

    /**
     * Volatile because it is written on the executor thread and read on the main thread.
     */
    private volatile PlacesClient placesClient;
    /**
     * Requests waiting for a client; locked on itself because both the executor and callers add to
     * or drain it.
     */
    private final List<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * Starts as an empty PlaceAddress and is replaced only when a current-place lookup succeeds.
     */
    private PlaceAddress selectedPlace = new PlaceAddress();

    private PlacesManager() {

    }

    public static PlacesManager getInstance() {
        if (instance == null) {
            instance = new PlacesManager();
        }

        return instance;
    }

    /**
     * Each deferred variant calls its request again, so the client check repeats, and a
     * still-missing client queues the request once more.
     */
    private void fetchPlaceDeferred(String placeId, FetchPlaceCallback callback) {
        fetchPlace(placeId, callback);
    }

    private void requestPredictionsDeferred(String query, LatLng geographicCenter, PredictionsCallback callback) {
        requestPredictions(query, geographicCenter, callback);
    }

    private void findCurrentPlaceDeferred(CurrentPlaceCallback callback) {
        findCurrentPlace(callback);
    }

    public void fetchPlace(String placeId, FetchPlaceCallback callback) {

        if (placesClient == null) {
            runWhenReady(() -> fetchPlaceDeferred(placeId, callback));
            return;
        }

        List<Place.Field> fields = new ArrayList<>();
        fields.add(Place.Field.ADDRESS);
        fields.add(Place.Field.LAT_LNG);
        fields.add(Place.Field.ID);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId, fields);

        // The callback is used without a null check, so callers must pass one. Success wraps the
        // place's address, position and ID; any failure calls onError.
        placesClient.fetchPlace(request).addOnSuccessListener(response -> {
            Place place = response.getPlace();
            Logger.log("Place: " + place.getAddress());
            callback.onPlace(new PlaceAddress(place));
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            callback.onError();
        });
    }

    private void requestPredictions(String query, LatLng geographicCenter, PredictionsCallback callback) {

        if (placesClient == null) {
            runWhenReady(() -> requestPredictionsDeferred(query, geographicCenter, callback));
            return;
        }

        // Filled only on success, so a failed request reaches the callback as an empty list, the
        // same as a query with no matches.
        final ArrayList<PlaceAddress> predictions = new ArrayList<>();

        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Biases results toward a box around the center, with 0.1 passed as the miles value to
        // createBounds.
        RectangularBounds bounds = createBounds(geographicCenter, 0.1);

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(token)
                .setQuery(query)
                .build();

        placesClient.findAutocompletePredictions(request).addOnSuccessListener(response -> {
             for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                 predictions.add(new PlaceAddress(prediction));
             }

             callback.onPredictions(predictions);
        }).addOnFailureListener(e -> {
            if (e instanceof ApiException) {
                ((ApiException) e).printStackTrace();
            }

            callback.onPredictions(predictions);
        });

    }

    @Override
    public boolean accept(Event2 event) {
        // Only the two location events matter here; both call runWhenReady with null, which
        // retries initialization without queueing anything. The return value is always false.
        AppEvent appEvent = event.getParamOfType(AppEvent.class);

        if (appEvent != null) {
            switch (appEvent) {
                case LOCATION_PERMISSION_CHANGED:
                case LOCATION_SERVICES_CHANGED:
                    runWhenReady(null);
                    break;
            }
        }

        return false;
    }

    public PlaceAddress getSelectedPlace() {
        return selectedPlace;
    }

    private void handleCurrentPlace(CurrentPlaceCallback callback, Task findPlaceTask) {
        if (findPlaceTask.isSuccessful()) {
            FindCurrentPlaceResponse findPlaceResponse = (FindCurrentPlaceResponse) findPlaceTask.getResult();

            if (findPlaceResponse == null) {
                if (callback != null) {
                    callback.onError();
                }

                return;
            }

            List<PlaceLikelihood> likelihoods = findPlaceResponse.getPlaceLikelihoods();
            Place mostLikelyPlace = null;

            // Takes the first entry with a likelihood above zero, in the order returned. For
            // example, likelihoods 0, 0.4, 0.7 select the 0.4 place. If no entry is above zero,
            // onError follows.
            for (int i = 0; i < likelihoods.size(); i++) {
                if (likelihoods.get(i).getLikelihood() > 0) {
                    mostLikelyPlace = likelihoods.get(i).getPlace();
                    break;
                }
            }

            if (mostLikelyPlace == null) {
                if (callback != null) {
                    callback.onError();
                }

                return;
            }

            // The chosen place is fetched again by ID. selectedPlace is set before the caller's
            // onPlace runs, so a findPredictions call made from onPlace already uses the new
            // center.
            fetchPlace(mostLikelyPlace.getId(), new FetchPlaceCallback() {
                @Override
                public void onPlace(PlaceAddress place) {
                    selectedPlace = place;

                    if (callback != null) {
                        callback.onPlace(place);
                    }
                }

                @Override
                public void onError() {
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });

        } else {

            if (findPlaceTask.getException() != null) {
                findPlaceTask.getException().printStackTrace();
            }

            if (callback != null) {
                callback.onError();
            }
        }
    }

    public void findCurrentPlace(CurrentPlaceCallback callback) {
        if (placesClient == null) {
            runWhenReady(() -> findCurrentPlaceDeferred(callback));
            return;
        }

        try {
            // Use fields to define the data types to return.
            List<Place.Field> fields = new ArrayList<>();
            fields.add(Place.Field.ADDRESS);
            fields.add(Place.Field.LAT_LNG);
            fields.add(Place.Field.ID);

            // Use the builder to create a FindCurrentPlaceRequest.
            FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(fields);

            // Without permission, the method only requests it and never calls back; the caller
            // hears nothing until it makes a new request.
            if (PermissionHelper.getInstance().isLocationGranted()) {
                placesClient.findCurrentPlace(request).addOnCompleteListener(task -> handleCurrentPlace(callback, task));
            } else {
                PermissionHelper.getInstance().requestLocationPermission();
            }

        } catch (SecurityException e) {
            // A SecurityException thrown while building or sending the request is reported as
            // onError.
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Synchronized so that overlapping executor tasks cannot both create a client; the null check
     * makes later calls do nothing. If any condition fails, the client stays null and queued
     * requests wait for a later attempt.
     */
    private synchronized void initializePlaces() {
        if (placesClient == null && PermissionHelper.getInstance().isLocationEnabledAndGranted() && AppUtils.isPlacesSupported()) {

            Activity activity = ActivityMain.getInstance();

            if (activity == null) {
                return;
            }

            // Initialize the SDK
            Places.initialize(activity, activity.getString(R.string.google_places_api_key));

            // Create a new PlacesClient instance
            placesClient = Places.createClient(activity);

        }
    }

    private static RectangularBounds createBounds(LatLng position, double miles) {
        // With distance d, corners placed d times the square root of 2 away along the diagonals
        // give a box about 2d wide on each side, centered on position.
        double distance = MathUtils.toMeters(miles);
        // The corners lie on the diagonals, so the offset is scaled by sqrt(2)
        LatLng southWest = SphericalUtil.computeOffset(position, Math.sqrt(2.0) * distance, 225.0);
        LatLng northEast = SphericalUtil.computeOffset(position, distance * Math.sqrt(2.0), 45.0);

        return RectangularBounds.newInstance(southWest, northEast);
    }

    public void findPredictions(String query, PredictionsCallback callback) {
        // Uses selectedPlace's position as the center; before any current-place lookup succeeds,
        // this is the default PlaceAddress's position.
        requestPredictions(query, selectedPlace.getLatLng(), callback);
    }

    /**
     * Runs the callback at once only when a client exists. Otherwise it starts initializePlaces on
     * the executor and runs the callback on the main thread once a client has been created.
     */
    private void runWhenReady(Runnable mainThreadCallback) {
        if (placesClient != null) {
            if (mainThreadCallback != null) {
                mainThreadCallback.run();
            }

            return;
        }

        // A null callback only triggers an initialization attempt. Each call made while no client
        // exists starts another executor task.
        if (mainThreadCallback != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(mainThreadCallback);
            }
        }

        TaskManager.getInstance().execute(() -> {
            initializePlaces();
            runPendingCallbacks();
        });
    }

    private void runPendingCallbacks() {
        // Without a client, the queue is left intact for the next attempt.
        if (placesClient == null) {
            return;
        }

        List<Runnable> callbacks;
        // Copying and clearing under the lock means callbacks queued while this batch is being
        // posted wait for the next batch, instead of being lost or run twice.
        synchronized (pendingCallbacks) {
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }

        // Posting to the main looper makes each re-entered request, and so its client call, start
        // on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable callback : callbacks) {
            handler.post(callback);
        }
    }

    public void ensureInitialized() {
        runWhenReady(null);
    }

    public void shutdown() {
        // Clearing the client makes the next request go through runWhenReady and initialize again.
        if (Places.isInitialized()) {
            Places.deinitialize();
            placesClient = null;
        }
    }

    /**
     * PredictionsCallback has no error method; failures arrive as an empty list.
     */
    public interface PredictionsCallback {
        void onPredictions(final ArrayList<PlaceAddress> predictions);
    }

    public interface FetchPlaceCallback {
        void onPlace(PlaceAddress place);
        void onError();
    }

    public interface CurrentPlaceCallback {
        void onPlace(final PlaceAddress place);
        void onError();
    }

}
