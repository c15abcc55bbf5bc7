/*
 * Lazily created singleton that forwards machine operations to the MachineManager singleton:
 * initialization, running, sharing, projection and WebRTC signalling. It also turns MachineManager
 * callbacks into broker events. The constructor registers six listeners, and each one wraps the
 * callback's data in a BrokerEventArgs of one event type and passes it to the listener set through
 * setOnEventListener. Registration happens on the first getInstance, so the callbacks are attached
 * before initialize or run can be reached through this broker. Events raised while no listener is
 * set are dropped.
 */
package com.talraro.unitelavie.service.core.brokers;

import android.util.Log;
import android.util.Pair;

import com.talraro.unitelavie.service.common.ProjectionState;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.DataItem;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.MachineListener;
import com.talraro.unitelavie.service.core.MachineManager;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.List;

public class MachineBroker extends AbstractBroker {

    /**
     * Log tag used only by the update-machine-info trace below.
     */
    private static final String TAG_MACHINE_BROKER = "MachineBroker";


    /*** Single Instance(Object) of MachineBroker.*/
    private static volatile MachineBroker sInstance;

    /*** No Arguments Constructor. Registers the machine manager listeners. */
    private MachineBroker(){
        // Registration runs only inside the private constructor, so this broker sets each
        // MachineManager listener once for the life of the singleton.
        MachineManager.getInstance().setOnUpdateMachineInfoListener(onUpdateMachineInfo());
        MachineManager.getInstance().setOnMachineExitGroupListener(onMachineExitGroup());
        MachineManager.getInstance().setOnProcessListener(onProcess());
        MachineManager.getInstance().setOnShareListener(onShare());
        MachineManager.getInstance().setOnProjectionRequestListener(onProjectionRequest());
        MachineManager.getInstance().setOnProjectionRespondListener(onProjectionResponse());
    }

    /**
     * A Get Method of global static value(instance).
     * @return	The new instance of MachineBroker if sInstance is null. Otherwise, return sInstance.
     */
    public static MachineBroker getInstance() {
        // Double-checked locking on the volatile field, so that concurrent first calls still build
        // only one instance and run the listener registration once.
        if(sInstance == null) {
            synchronized (MachineBroker.class) {
                if (sInstance == null)
                    sInstance = new MachineBroker();
            }
        }
        return sInstance;
    }

    /**
     * Initializing Machine manager
     * @throws SocketException
     */
    public void initialize() throws SocketException {
        // SocketException raised by MachineManager.initialize propagates to the caller unchanged.
        MachineManager.getInstance().initialize();
    }

    /**
     * Running
     * @throws IOException
     */
    public void run() throws IOException {
        // IOException raised by MachineManager.run propagates to the caller without handling here.
        MachineManager.getInstance().run();
    }

    /**
     * Release machine manager
     */
    public void release(){
        MachineManager.getInstance().release();
    }

    public Collection<MachineInfo> getOnlineMachineInfo(){
        // Returns MachineManager's collection directly, with no filtering or wrapping here.
        return MachineManager.getInstance().getOnlineMachineInfo();
    }

    public Collection<MachineInfo> getAllMachineInfo(){
        return MachineManager.getInstance().getAllMachineInfo();
    }

    /**
     * Share string content(meaning text, etc..)
     * @param machineId
     * @param contentType
     * @param contents
     * @return
     */
    public String shareString(String machineId, ShareType contentType, List<String> contents){
        // The returned String is whatever MachineManager.shareString returns; shareFile and share
        // likewise pass their results through untouched.
        return MachineManager.getInstance().shareString(machineId, contentType, contents);
    }

    /**
     * Share files(meaning images, etc...)
     * @param machineId
     * @param contents
     * @return
     */
    public String shareFile(String machineId, List<DataItem> contents){
        return MachineManager.getInstance().shareFile(machineId, contents);
    }

    /**
     * Share Object(meaning contents or files)
     * @param machineId
     * @param contentType
     * @param contents
     * @return
     */
    public String share(String machineId, ShareType contentType, List<String> contents){
        return MachineManager.getInstance().share(machineId, contentType, contents);
    }

    public void acceptShareContents(String machineId, String messageId, ShareType contentType, ShareState state, String addr){
        // All five arguments, including the ShareState and address, pass through unchanged.
        MachineManager.getInstance().acceptShareContents(machineId, messageId , contentType, state, addr);
    }

    public void cancelShare(String machineId, String messageId){
        MachineManager.getInstance().cancelShare(machineId, messageId);
    }

    public void replyProjectionRequest(String machineId, ProjectionState responseType, Pair<Integer, Integer> reqScreenSize, Pair<Integer, Integer> respScreenSize){
        // Both screen-size pairs are handed over as given; no size is checked or adjusted here.
        MachineManager.getInstance().replyProjectionRequest(machineId, responseType, reqScreenSize, respScreenSize);
    }

    public void projectionRequest(String machineId, Pair<Integer, Integer> reqScreenSize, Pair<Integer, Integer> reqMaxScreenSize){
        MachineManager.getInstance().projectionRequest(machineId, reqScreenSize, reqMaxScreenSize);
    }

    public void sendWebRTCOffer(String machineId, String offerSdp) {
        // The SDP offer string is not inspected here; MachineManager receives it as given.
        MachineManager.getInstance().sendWebRTCOffer(machineId, offerSdp);
    }

    public void replyProjectionReconnectRequest(String machineId, ProjectionState responseType) {
        MachineManager.getInstance().replyProjectionReconnectRequest(machineId, responseType);
    }

    public void CloseWebRTC(String machineId) {
        MachineManager.getInstance().CloseWebRTC(machineId);
    }

    public void projectionReconnectRequest(String machineId) {
        MachineManager.getInstance().projectionReconnectRequest(machineId);
    }

    private MachineListener.OnUpdateMachineInfoListener onUpdateMachineInfo() {
        return (sender, data) -> {
            // The null check makes every callback a no-op until setOnEventListener has been
            // called.
            if (eventListener != null) {
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.UPDATE_MACHINE_INFO, data);
                eventListener.onEvent(args);
                // The log line runs after the listener returns, so a listener that throws skips
                // it.
                Log.i(TAG_MACHINE_BROKER, "args is-----------------: "+args);
            }
        };
    }

    private MachineListener.OnMachineExitGroupListener onMachineExitGroup(){
        return (sender, data) -> {
            if (eventListener != null) {
                // The callback's data becomes the payload unchanged; the sender argument is not
                // forwarded.
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.MACHINE_EXIT_GROUP, data);
                eventListener.onEvent(args);
            }
        };
    }

    private MachineListener.OnProcessListener onProcess() {
        return (sender, data) -> {
            if (eventListener != null) {
                // Process callbacks are reported under the PROGRESS event type.
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.PROGRESS, data);
                eventListener.onEvent(args);
            }
        };
    }

    private MachineListener.OnShareListener onShare() {
        return (sender, data) -> {
            if (eventListener != null) {
                // Share callbacks are reported as SHARE with the callback data as payload.
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.SHARE, data);
                eventListener.onEvent(args);
            }
        };
    }

    private MachineListener.OnProjectionRequestListener onProjectionRequest() {
        return (sender, data) -> {
            if (eventListener != null) {
                // Incoming projection requests are reported as PROJECTION_REQUEST.
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.PROJECTION_REQUEST, data);
                eventListener.onEvent(args);
            }
        };
    }


    private MachineListener.OnProjectionRespondListener onProjectionResponse() {
        return (sender, data) -> {
            if (eventListener != null) {
                // Projection-respond callbacks map to the PROJECTION_RESPONSE event type.
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.PROJECTION_RESPONSE, data);
                eventListener.onEvent(args);
            }
        };
    }
}
