/*
 * Owns one TLS-over-TCP connection to the host, authenticated with a pre-shared key. Initialize
 * stores the address, port and encryption settings. Connect opens the socket, runs the handshake
 * through SAPSKTlsClient and keeps the TLS streams. Send and Receive then move bytes through those
 * streams, and Disconnect shuts both directions and closes the socket. Send and Receive report
 * false rather than throwing, including before a successful Connect, since the stream fields stay
 * null until the handshake completes.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.talraro.unitelavie.performshare.Const;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsPSKIdentity;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;

class SANetSocketStream
{
    private Socket m_Socket;
    private OutputStream m_SecureDataOutputStream;
    private InputStream m_SecureDataInputStream;
    private String m_Ip;
    private int m_Port;
    private SANetEncryption m_NetEncryption;

    private static final int TIMEOUTMS = 5000; /* Connect will be finished with Timeout in TIMEOUTMS ms */

    public SANetSocketStream()
    {
        m_Socket = null;
        m_SecureDataOutputStream = null;
        m_SecureDataInputStream = null;
    }

    /**
     * Only stores the values; call it before Connect, which reads all three. A null NetEncryption
     * makes Connect fail and return false through its catch.
     */
    public void Initialize(String IpAddress, int Port, SANetEncryption NetEncryption)
    {
        m_Ip = IpAddress;
        m_Port = Port;
        m_NetEncryption = NetEncryption;
    }

    public String IpAddressRemoteGet()
    {
        return m_Ip;
    }

    /**
     * Returns true only after both the TCP connect and the full TLS handshake succeed. Any
     * exception, including a timeout or a rejected key, is logged and yields false with the secure
     * streams left unset.
     */
    public boolean Connect()
    {
        try
        {
            SecureRandom secureRandom = new SecureRandom();
            // The PSK is held as a hex string and is decoded here to raw key bytes for the
            // identity.
            TlsPSKIdentity pskIdentity = new BasicTlsPSKIdentity(m_NetEncryption.getClientIdentity(),
                    Hex.decode(m_NetEncryption.getPskKey()));

            m_Socket = new Socket();
            // Disabling Nagle's algorithm makes small control packets leave at once, and the
            // preference weights (connection time 0, latency 1, bandwidth 0) ask the stack to
            // favour low latency.
            m_Socket.setTcpNoDelay(true);
            m_Socket.setPerformancePreferences(0, 1, 0);
            m_Socket.setTrafficClass(Const.TRAFFIC_CLASS_QOS_CLASS_SELECTOR_CS7);

            // Waits at most TIMEOUTMS (5000 ms) for the TCP connection; this timeout covers only
            // the connect, not the TLS handshake that follows.
            m_Socket.connect(new InetSocketAddress(m_Ip, m_Port), TIMEOUTMS);

            InputStream inputStream = new BufferedInputStream(m_Socket.getInputStream());
            OutputStream outputStream = new BufferedOutputStream(m_Socket.getOutputStream());

            // The TLS protocol object runs on top of the buffered raw streams, and all later
            // traffic passes through it.
            TlsClientProtocol tlsClientProtocol = new TlsClientProtocol(inputStream, outputStream);

            /* This is where the handshake happens */
            tlsClientProtocol.connect(new SAPSKTlsClient(null, pskIdentity,
                    new BcTlsCrypto(secureRandom),
                    m_NetEncryption.getEncryptionType()));

            // From here on, application data goes only through these TLS streams, which encrypt on
            // write and decrypt on read.
            m_SecureDataOutputStream = tlsClientProtocol.getOutputStream();
            m_SecureDataInputStream = tlsClientProtocol.getInputStream();

            return true;
        }
        catch (Exception e)
        {
            Log.e("SA_NETWORK_CONNECTION", "IOException on connecting socket!");
        }
        return false;
    }

    /**
     * Shuts and closes the read side, then flushes, shuts and closes the write side, then closes
     * the socket. Each side is skipped when Connect never set its stream.
     */
    public void Disconnect()
    {
        try
        {
            if (m_SecureDataInputStream != null)
            {
                if(!m_Socket.isInputShutdown())
                    m_Socket.shutdownInput();
                m_SecureDataInputStream.close();
            }
            if (m_SecureDataOutputStream != null)
            {
                m_SecureDataOutputStream.flush();
                if(!m_Socket.isOutputShutdown())
                    m_Socket.shutdownOutput();
                m_SecureDataOutputStream.close();
            }
            // Any exception in an earlier step skips this close; the catch below closes it then.
            if (m_Socket != null)
            {
                m_Socket.close();
            }
        }
        catch(Exception e)
        {
            Log.e("SA_NETWORK_CONNECTION", "IOException on disconnecting socket!");
            try
            {
                if (m_Socket != null)
                    m_Socket.close();
            }
            catch (IOException closeException)
            {
            }
        }
    }

    /**
     * Writes the whole array through TLS. False means Connect never succeeded or the write threw,
     * and no retry is made.
     */
    public boolean Send(byte[] Buffer)
    {
        if (null == m_SecureDataOutputStream)
        {
            Log.e("SA_NETWORK_CONNECTION", "SANetSocketStream.Send failed! null == m_SecureDataOutputStream!");
            return false;
        }

        try
        {
            m_SecureDataOutputStream.write(Buffer);
        }
        catch(IOException ioexception)
        {
            Log.e("SA_NETWORK_CONNECTION", "IOException on sending via socket!");
            return false;
        }
        return true;
    }

    /**
     * Fills bOut completely, looping because one read may return fewer bytes than asked; for
     * example, a 100-byte buffer read as 60 then 40 returns true after two passes. A read of 0 or
     * end of stream returns false with bOut partly filled, so the caller must discard it.
     */
    public boolean Receive(byte[] bOut)
    {
        if (null == m_SecureDataInputStream)
        {
            Log.e("SA_NETWORK_CONNECTION", "SANetSocketStream.Send failed! null == m_SecureDataInputStream!");
            return false;
        }

        int iTotalBytesRead = 0;
        int iOff = 0;

        try
        {
            while (bOut.length > iTotalBytesRead)
            {
                int iLen = bOut.length - iTotalBytesRead;

                /* Check if the InputStream has been shutdown */
                if (iOff < 0)
                {
                    /* Something is not working with reading through the Stream */
                    return false;
                }

                int iRead = m_SecureDataInputStream.read(bOut, iOff, iLen);

                /* 0 or end of stream (-1) */
                if (iRead <= 0)
                {
                    /* Something is not working with reading through the Stream */
                    return false;
                }
                else
                {
                    iOff += iRead;
                    iTotalBytesRead += iRead;
                }
            }

            return true;
        }
        catch(IOException ioexception)
        {
            Log.e("SA_NETWORK_CONNECTION", "IOException on receiving from socket!");
        }

        return false;
    }
}
