/*
 * Shows a camera QR scanner and opens a details screen for each recognised code. Scanning starts
 * in one of three ways: at once when camera permission is already held, from the permission
 * result, or on a local "CAMERA_PERMISSION" broadcast. Decoded text must contain "type" and "id";
 * it is then parsed as a URI whose "type" query parameter picks the screen. On an unreadable code
 * the user sees a toast and the preview restarts through a click on the scanner view. Each decode
 * beeps and vibrates, onResume restarts the preview, and onPause releases the scanner.
 */
package com.dortazo.dravyaapp.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortazo.dravyaapp.GroupingDetailsActivity;
import com.dortazo.dravyaapp.IngredientDetailsActivity;
import com.dortazo.dravyaapp.ProductDetailsActivity;
import com.dortazo.dravyaapp.ProviderDetailsActivity;
import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.io.IOException;

public class ScanFragment extends Fragment implements WebConstants {

    View view;
    /**
     * Stays null until startScanning runs, which is why onResume and onPause check it.
     */
    private CodeScanner mCodeScanner;
    CodeScannerView scannerView;
    /**
     * Beep volume, set the same on both stereo channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_DURATION = 200L;
    BroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scan, container, false);
        // Request code 123 is the one onRequestPermissionsResult checks for.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{Manifest.permission.CAMERA}, 123);
        } else {
            startScanning();
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction()!= null){
                    switch (intent.getAction()){
                        case "CAMERA_PERMISSION":
                            // Builds the scanner, then starts the preview through the scanner
                            // view's click listener.
                            startScanning();
                            scannerView.performClick();
                            break;
                    }
                }
            }
        };

        // Registered on each view creation and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("CAMERA_PERMISSION"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }


    /**
     * Creates a new CodeScanner each time it is called, bound to the scanner view in the current
     * layout.
     */
    private void startScanning(){
        scannerView = view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(requireContext(),scannerView);
        mCodeScanner.setAutoFocusEnabled(true);
        // Handling is posted to the UI thread because it shows toasts and starts activities.
        mCodeScanner.setDecodeCallback(result -> getActivity().runOnUiThread(() -> {
            try {
                // A plain substring test. For example, "?type=2&id=9" passes here, and onItemScan
                // then opens ProductDetailsActivity with id "9".
                if (result.getText().contains("type") && result.getText().contains("id")){
                    onItemScan(result.getText());
                }else {
                    Toast.makeText(getContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                    scannerView.performClick();
                }
            }catch (Exception e){
                Toast.makeText(getContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                scannerView.performClick();
                e.printStackTrace();
            }
            // Runs after every decode, valid or not.
            playBeepSoundAndVibrate();
        }));

        // This listener is how the invalid-code paths resume scanning: they call performClick on
        // the view.
        scannerView.setOnClickListener(v -> mCodeScanner.startPreview());
    }

    /**
     * Types "1" to "4" map to ingredient, product, grouping and provider. A code without "type"
     * takes the default branch like any other unknown code: a toast, and the preview restarts.
     */
    private void onItemScan(String url){
        try {
            Uri uri = Uri.parse(url);
            if (uri != null){
                // String.valueOf turns a missing parameter (null) into the text "null", so the
                // switch never gets null and falls to the default branch.
                switch (String.valueOf(uri.getQueryParameter("type"))){
                    case "1":
                        startActivity(new Intent(getContext(), IngredientDetailsActivity.class)
                                .putExtra("id",uri.getQueryParameter("id")));
                        break;
                    case "2":
                        startActivity(new Intent(getContext(), ProductDetailsActivity.class)
                                .putExtra("id",uri.getQueryParameter("id")));
                        break;
                    case "3":
                        startActivity(new Intent(getContext(), GroupingDetailsActivity.class)
                                .putExtra("id",uri.getQueryParameter("id")));
                        break;
                    case "4":
                        startActivity(new Intent(getContext(), ProviderDetailsActivity.class)
                                .putExtra("id",uri.getQueryParameter("id")));
                        break;
                    default:
                        Toast.makeText(getContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                        scannerView.performClick();
                        break;
                }
            }else {
                Toast.makeText(getContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
                scannerView.performClick();
            }
        }catch (Exception e){
            // Text that is no hierarchical URI (such as "mailto:...") has no query to read.
            Toast.makeText(getContext(), "Invalid QR Code", Toast.LENGTH_SHORT).show();
            scannerView.performClick();
            e.printStackTrace();
        }
    }

    private void playBeepSoundAndVibrate() {
        // The vibrator is used only when the system returns one.
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
        playBeepSound();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // An empty result array, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
            } else {
                Toast.makeText(getContext(), "Camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview restarts only when permission is held and a scanner has already been built.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (mCodeScanner != null) {
                mCodeScanner.startPreview();
            }
        }
    }

    @Override
    public void onPause() {
        if (mCodeScanner != null) {
            // Releases the scanner before the fragment pauses.
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }


    /**
     * Uses a new player for each beep; the completion and error listeners release it, so players
     * do not build up. Returns null when the sound cannot be loaded.
     */
    public MediaPlayer playBeepSound() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnCompletionListener(mp -> {
            mp.stop();
            mp.reset();
            mp.release();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            mp.stop();
            mp.reset();
            mp.release();
            return true;
        });

        try {
            AssetFileDescriptor file = getActivity().getResources().openRawResourceFd(
                    R.raw.scan_beep);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor is closed once setDataSource has been called, even if that call
                // throws.
                file.close();
            }
            player.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            // prepare runs synchronously, so start can follow right after it.
            player.prepare();
            player.start();
            return player;
        } catch (IOException e) {
            // On a load failure the player is released here, because neither listener will fire
            // for it.
            player.reset();
            player.release();
            return null;
        }
    }
}
