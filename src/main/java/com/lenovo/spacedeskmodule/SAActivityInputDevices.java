/*
 * Android screen that lists the physical keyboards, mice, styluses and touch screens attached to
 * this device. onCreate sets up the layout, the up arrow and the empty-list view once, and
 * onResume rebuilds the list on every return to the front, so devices plugged in or removed
 * meanwhile show up. PrivateInputDeviceKinds works out each device's kinds, and devices with none
 * are dropped.
 */
package com.lenovo.spacedeskmodule;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the keyboards, mice, pens and touch screens attached to this device, whose input goes to
 * the PC during a session. The list is read again each time the screen comes to the front.
 */
public class SAActivityInputDevices extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_activity_input_devices);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.lvInputDevices);
        // The empty view stays visible whenever the adapter holds no entries, e.g. a phone with
        // only virtual or button devices.
        listView.setEmptyView(findViewById(R.id.tvInputDevicesEmpty));
    }

    @Override
    protected void onResume() {
        super.onResume();

        List<String> entries = new ArrayList<>();
        // A device can go away between getDeviceIds and getDevice, which then gives null, hence
        // the check below.
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null || device.isVirtual())
                continue;

            String kinds = PrivateInputDeviceKinds(device);
            // Each entry is two lines, e.g. "USB Keyboard\nKeyboard, Mouse", shown by the built-in
            // one-text list row.
            if (!kinds.isEmpty())
                entries.add(device.getName() + "\n" + kinds);
        }

        ListView listView = findViewById(R.id.lvInputDevices);
        // A new adapter each resume replaces the previous list rather than adding to it.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow turned on in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The kinds of input a device gives, e.g. "Keyboard, Mouse"; "" for other devices such as
     * buttons or sensors.
     */
    private String PrivateInputDeviceKinds(InputDevice device) {
        List<String> kinds = new ArrayList<>();
        // The alphabetic test keeps out devices that report keyboard source only for a few keys,
        // such as volume buttons, which have KEYBOARD_TYPE_NON_ALPHABETIC.
        if (device.supportsSource(InputDevice.SOURCE_KEYBOARD)
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
            kinds.add(getString(R.string.display_input_device_keyboard));
        if (device.supportsSource(InputDevice.SOURCE_MOUSE))
            kinds.add(getString(R.string.display_input_device_mouse));
        if (device.supportsSource(InputDevice.SOURCE_STYLUS))
            kinds.add(getString(R.string.display_input_device_stylus));
        if (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN))
            kinds.add(getString(R.string.display_input_device_touchscreen));
        // With no kinds the join gives "", which onResume takes as "leave this device out".
        return String.join(", ", kinds);
    }
}
