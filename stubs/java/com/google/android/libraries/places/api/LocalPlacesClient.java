/*
 * Stand-in for the Places SDK for Android's client: a small working replacement over the places
 * it ships (PLACES below) instead of Google's place index. Autocomplete matches every word of the
 * query as a word prefix of an address, nearest to the bias first (at most 5); fetchPlace looks a
 * place up by id and returns the fields asked for; the current place ranks the shipped places
 * within 2 km of the device's last known location by distance. Listeners run on the main thread.
 */
package com.google.android.libraries.places.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class LocalPlacesClient implements PlacesClient {

    /** id | name | address | latitude | longitude */
    static final String PLACES = """
            LP-0001|Empire State Building|350 5th Ave, New York, NY 10118, USA|40.748817|-73.985428
            LP-0002|Transamerica Pyramid|600 Montgomery St, San Francisco, CA 94111, USA|37.795200|-122.402800
            LP-0003|Willis Tower|233 S Wacker Dr, Chicago, IL 60606, USA|41.878876|-87.635915
            LP-0004|Space Needle|400 Broad St, Seattle, WA 98109, USA|47.620422|-122.349358
            LP-0005|Old State Capitol|1 Old State Capitol Plaza, Springfield, IL 62701, USA|39.801540|-89.649750
            LP-0006|Springfield City Hall|36 Court St, Springfield, MA 01103, USA|42.101180|-72.589520
            LP-0009|CN Tower|290 Bremner Blvd, Toronto, ON M5V 3L9, Canada|43.642566|-79.387057
            LP-0010|Toronto City Hall|100 Queen St W, Toronto, ON M5H 2N2, Canada|43.652527|-79.383400
            LP-0011|Union Station|50 Massachusetts Ave NE, Washington, DC 20002, USA|38.897500|-77.006300
            LP-0012|Trafalgar Square|Trafalgar Sq, London WC2N 5DN, UK|51.508000|-0.128000
            """;

    private static final int MAX_PREDICTIONS = 5;
    private static final double CURRENT_PLACE_RADIUS_M = 2000;

    private final Context context;
    private final List<Place> places = new ArrayList<>();

    LocalPlacesClient(Context context) {
        this.context = context;
        for (String line : PLACES.split("\n")) {
            String[] f = line.trim().split("\\|");
            if (f.length == 5) {
                places.add(Place.builder().setId(f[0]).setName(f[1]).setAddress(f[2])
                        .setLatLng(new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]))).build());
            }
        }
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    private static double distance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<String> query = request.getQuery() == null ? new ArrayList<>() : words(request.getQuery());
        if (query.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(9012)));
        }
        List<Place> matches = new ArrayList<>();
        for (Place place : places) {
            List<String> address = words(place.getAddress());
            boolean all = true;
            for (String q : query) {
                boolean found = false;
                for (String w : address) {
                    found |= w.startsWith(q);
                }
                all &= found;
            }
            if (all) {
                matches.add(place);
            }
        }
        if (request.getLocationBias() instanceof RectangularBounds) {
            RectangularBounds b = (RectangularBounds) request.getLocationBias();
            LatLng center = new LatLng((b.getSouthwest().latitude + b.getNortheast().latitude) / 2,
                    (b.getSouthwest().longitude + b.getNortheast().longitude) / 2);
            matches.sort(Comparator.comparingDouble(p -> distance(center, p.getLatLng())));
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            predictions.add(AutocompletePrediction.newInstance(place.getId(), place.getAddress()));
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    private static Place withFields(Place place, List<Place.Field> fields) {
        return Place.builder()
                .setId(fields.contains(Place.Field.ID) ? place.getId() : null)
                .setName(fields.contains(Place.Field.NAME) ? place.getName() : null)
                .setAddress(fields.contains(Place.Field.ADDRESS) ? place.getAddress() : null)
                .setLatLng(fields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)
                .build();
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place place : places) {
            if (place.getId().equals(request.getPlaceId())) {
                return Tasks.forResult(FetchPlaceResponse.newInstance(withFields(place, request.getPlaceFields())));
            }
        }
        return Tasks.forException(new ApiException(new Status(9013)));
    }

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is required");
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            Location l = lm == null ? null : lm.getLastKnownLocation(provider);
            if (l != null && (fix == null || l.getTime() > fix.getTime())) {
                fix = l;
            }
        }
        if (fix == null) {
            return Tasks.forException(new ApiException(new Status(13)));
        }
        LatLng here = new LatLng(fix.getLatitude(), fix.getLongitude());
        List<Place> near = new ArrayList<>();
        double total = 0;
        for (Place place : places) {
            double d = distance(here, place.getLatLng());
            if (d <= CURRENT_PLACE_RADIUS_M) {
                near.add(place);
                total += 1 / (d + 50);
            }
        }
        near.sort(Comparator.comparingDouble(p -> distance(here, p.getLatLng())));
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        for (Place place : near) {
            likelihoods.add(PlaceLikelihood.newInstance(withFields(place, request.getPlaceFields()),
                    (1 / (distance(here, place.getLatLng()) + 50)) / total));
        }
        return Tasks.forResult(FindCurrentPlaceResponse.newInstance(likelihoods));
    }
}
