/*
 * Declares the callback types for group and machine events, each taking a sender and an untyped
 * argument that the receiver must cast to the expected type.
 */
package com.talraro.unitelavie.service.core;

public interface MachineListener {
    /**
     * GroupManager.setOnJoinGroupListener passes this type on to MachineManager.
     */
    interface OnJoinGroupListener {
        void onEvent(Object sender, Object args);
    }

    /**
     * GroupManager's setOnExitGroupListener and setOnUpdateGroupListener both take this type.
     */
    interface OnUpdateGroupInfoListener {
        void onEvent(Object sender, Object args);
    }

    interface OnUpdateMachineInfoListener {
        void onEvent(Object sender, Object args);
    }

    interface OnMachineExitGroupListener {
        void onEvent(Object sender, Object args);
    }

    interface OnProcessListener {
        void onEvent(Object sender, Object args);
    }

    interface OnShareListener {
        void onEvent(Object sender, Object args);
    }

    interface OnProjectionRequestListener {
        void onEvent(Object sender, Object args);
    }

    interface OnProjectionRespondListener {
        void onEvent(Object sender, Object args);
    }
}
