/*
 * Receives audio packets from its own socket stream on a looped thread and plays them through an
 * SAAudioRenderer. Each OnExecute reads one fixed-size header, validates it, then reads the
 * payload. Audio payloads are rendered, and the payloads of invalid or non-audio packets are read
 * and dropped. A failed read ends the loop, and OnExit stops the renderer, closes the stream and
 * notifies the server events.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.talraro.unitelavie.performshare.Const;

class SATaskLoopedNetAudioReceiverRenderer implements PSTaskAsyncLooped {
    private final SAServerEvents m_ServerEvents;
    private final SANetSocketStream m_NetSocketStream;
    private final SANetClient m_NetClient;
    private SAAudioRenderer m_AudioRenderer;

    public SATaskLoopedNetAudioReceiverRenderer(SAServerEvents serverEvents, SANetClient netClient) {
	this.m_ServerEvents = serverEvents;
	this.m_NetSocketStream = new SANetSocketStream();
	this.m_NetClient = netClient;
    }

    @Override
    public boolean OnEntry() {
	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

	// The renderer is created here, so OnExit depends on OnEntry having run.
	m_AudioRenderer = new SAAudioRenderer();
	m_AudioRenderer.Initialize();
	m_AudioRenderer.Start();

	return true;
    }

    @Override
    public void OnExit() {
	m_AudioRenderer.Stop();
	m_AudioRenderer.Uninitialize();

	this.m_NetSocketStream.Disconnect();
	this.m_ServerEvents.TriggerEventAudioDisconnected();
    }

    @Override
    public void RequestExit() {
	// There is no exit flag; the loop ends only when OnExecute returns false after a failed
	// receive.
	this.m_NetSocketStream.Disconnect();
    }

    @Override
    public boolean OnExecute() {
	PROTOCOL_V3DDK_SMPL_BUFFER bufferServerUpdate = new PROTOCOL_V3DDK_SMPL_BUFFER();

	if (!this.PrivateReceiveSpacedeskPacket(bufferServerUpdate)) {
	    bufferServerUpdate.setData(null);
	    return false;
	} else {
	    byte[] audioData;
	    // Null data means a header-only packet or a skipped one; the loop continues without
	    // rendering.
	    if (bufferServerUpdate.getData() != null) {
	    	audioData = bufferServerUpdate.getData();
	    	m_AudioRenderer.Render(audioData, audioData.length);
	    }
	}
	
	return true;
    }

    public SANetClient ClientGet() {
	return this.m_NetClient;
    }

    public SANetSocketStream ConnectionGet() {
	return this.m_NetSocketStream;
    }

    public SAServerEvents ServerEventsGet() {
	return this.m_ServerEvents;
    }

    private boolean PrivateReceiveSpacedeskPacket(PROTOCOL_V3DDK_SMPL_BUFFER bufferServerUpdate) {
	byte data_header[] = new byte[Const.SMPL_HEADER_SIZE];
	if (this.m_NetSocketStream.Receive(data_header)) {
	    bufferServerUpdate.getHeader().setByteArrayData(data_header);

		if (!this.PrivateValidatePacket(bufferServerUpdate.getHeader())) {
		    Log.e("SA_AUDIO", "validate Packet failed!");
		    // Its data is read and dropped, so the next header is read where it starts.
		    int nCountbyteSkipped = bufferServerUpdate.getHeader().getCountbyteDataFollowingHeader();
	    
		    // Example: a rejected header announcing 16 following bytes reads and discards 16, and
		    // a count of 0 or less reads nothing. Success returns true, so the loop goes on with
		    // null data.
		    return nCountbyteSkipped <= 0 || this.m_NetSocketStream.Receive(new byte[nCountbyteSkipped]);
		}
	    
		int nCountbyte = bufferServerUpdate.getHeader().getCountbyteDataFollowingHeader();
		if (nCountbyte > 0) {
		    byte data_following[] = new byte[nCountbyte];
	
		    if (this.m_NetSocketStream.Receive(data_following)) {
			bufferServerUpdate.setData(data_following);
		    } else { return false; }
		}
	    
		return true;
	} else { return false; }
    }

    /**
     * Accepts only AUDIO. Types below IDENTIFICATION or at or above MAX are logged as invalid;
     * other in-range types fail without a log and go through the skip path.
     */
    private boolean PrivateValidatePacket(PROTOCOL_SPCDSK_SMPL_HEADER serverHeader) {
	CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE headerType = serverHeader.getHeaderType();

	if (headerType.compareTo(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION) < 0
		|| headerType.compareTo(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) > 0 
		|| headerType.compareTo(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX) == 0) {
	    Log.e("SA_AUDIO", "Invalid header type! " + serverHeader.getHeaderTypeOrdinal());

	    return false;
	}
	
	return headerType.equals(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO);
    }

}
