/*
 * Blinks the torch of the first camera that reports a flash unit while the fragment is started,
 * showing an empty layout. onStart looks up the camera and starts a CountDownTimer whose ticks
 * toggle the torch. onPause cancels the timer and switches the torch off. torchOn, set only by
 * setTorch, records the last state the camera accepted.
 */
package com.velvorix.iLived.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvorix.iLived.R;

/**
 * Shows nothing and blinks the camera torch while the event runs. A device without a flash does
 * nothing.
 */
public class iLivedFlashEvent extends Fragment {

    private CountDownTimer flashTimer = null;
    private CameraManager cameraManager = null;
    private String torchCameraId = null;
    private boolean torchOn = false;

    // creating a view for our event
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ilivedempty, parent, false);
    }

    @Override
    public void onStart() {

        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        torchCameraId = findTorchCamera();

        // Without a flash camera no timer is made, so onPause finds nothing to cancel and torchOn
        // is still false.
        if (torchCameraId != null) {
            startFlashTimer();
        }

        super.onStart();
    }

    @Override
    public void onPause() {

        if (flashTimer != null) {
            flashTimer.cancel();
            flashTimer = null;
        }

        if (torchOn) {
            setTorch(false);
        }

        super.onPause();
    }

    private String findTorchCamera() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean hasFlash = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // The characteristic is a boxed Boolean that can be null, so null counts as no
                // flash.
                if (hasFlash != null && hasFlash) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Blinks like iLivedVideoEvent's vibrator: 8000 ms, toggled every 50 ms tick
    private void startFlashTimer() {

        // Prevents a second timer from starting; onPause sets the field back to null so the next
        // onStart can start one again.
        if (flashTimer == null) {
            flashTimer = new CountDownTimer(10000 - 2000, 50) {
                public void onTick(long millisUntilFinished) {
                    setTorch(!torchOn);
                }

                public void onFinish() {
                    // Ends with the torch off, whatever state the last tick left.
                    setTorch(false);
                }
            }.start();
        }
    }

    private void setTorch(boolean on) {
        try {
            cameraManager.setTorchMode(torchCameraId, on);
            // Updated only after setTorchMode returns, so a failed call leaves torchOn at the last
            // state actually set.
            torchOn = on;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
