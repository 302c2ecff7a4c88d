/* Stand-in for the Places SDK for Android (com.google.android.libraries.places): see api/LocalPlacesClient. */
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }
