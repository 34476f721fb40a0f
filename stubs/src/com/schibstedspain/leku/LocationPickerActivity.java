// Stand-in for the Leku location picker library (com.schibstedspain.leku.LocationPickerActivity): only the members
// the app calls. No map or geocoding service: the screen holds one address field (android.R.id.edit), filled with
// the given latitude/longitude when the caller knows them, and a confirm button (android.R.id.button1). Confirming,
// or going back when shouldReturnOkOnBackPressed() was set, returns RESULT_OK with "location_address" = the text.
package com.schibstedspain.leku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

public class LocationPickerActivity extends Activity {
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_ADDRESS = "location_address";
    public static final String BACK_PRESSED_RETURN_OK = "back_pressed_return_ok";

    private EditText addressInput;

    public static class Builder {
        private Double latitude;
        private Double longitude;
        private boolean returnOkOnBackPressed;

        public Builder withLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        /** The key and the search zone of the geocoding service, which the stand-in does not call. */
        public Builder withGeolocApiKey(String key) {
            return this;
        }

        public Builder withSearchZone(String zone) {
            return this;
        }

        public Builder shouldReturnOkOnBackPressed() {
            returnOkOnBackPressed = true;
            return this;
        }

        /** The stand-in shows no zip code, satellite view or voice search to hide. */
        public Builder withZipCodeHidden() {
            return this;
        }

        public Builder withSatelliteViewHidden() {
            return this;
        }

        public Builder withVoiceSearchHidden() {
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, LocationPickerActivity.class);
            if (latitude != null) {
                intent.putExtra(LATITUDE, latitude.doubleValue());
                intent.putExtra(LONGITUDE, longitude.doubleValue());
            }
            intent.putExtra(BACK_PRESSED_RETURN_OK, returnOkOnBackPressed);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addressInput = new EditText(this);
        addressInput.setId(android.R.id.edit);
        if (getIntent().hasExtra(LATITUDE)) {
            addressInput.setText(String.format(Locale.US, "%.6f, %.6f",
                    getIntent().getDoubleExtra(LATITUDE, 0), getIntent().getDoubleExtra(LONGITUDE, 0)));
        }
        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLocation();
            }
        });
        layout.addView(addressInput);
        layout.addView(confirm);
        setContentView(layout);
    }

    private void returnLocation() {
        Intent data = new Intent();
        data.putExtra(LOCATION_ADDRESS, addressInput.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(BACK_PRESSED_RETURN_OK, false)) {
            returnLocation();
        } else {
            super.onBackPressed();
        }
    }
}
