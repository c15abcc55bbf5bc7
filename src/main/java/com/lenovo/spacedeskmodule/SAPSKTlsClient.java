/*
 * Supplies the client-side TLS policy for the pre-shared-key connection that SANetSocketStream
 * opens through the BouncyCastle TlsClientProtocol. The configured encryption type drives every
 * choice. TLS1_3 offers only TLS 1.3 with AES-128-GCM and hands the key over as an external PSK.
 * TLS1_2 offers only TLS 1.2, and any other type offers TLS 1.3 down to 1.2; both offer the
 * ECDHE-PSK ChaCha20-Poly1305 suite. The protocol calls these methods during the handshake, alerts
 * are logged, and on completion the resumable session is recorded.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.AlertLevel;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsPSK;
import org.bouncycastle.tls.TlsPSKIdentity;
import org.bouncycastle.tls.TlsSession;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsSecret;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

class SAPSKTlsClient
        extends PSKTlsClient
{
    /**
     * Session offered for resumption; null means a full handshake. It is replaced by the new
     * resumable session once a handshake finishes.
     */
    TlsSession m_Session;
    CONST.EncryptionType m_EncryptionType;

    SAPSKTlsClient(TlsSession session, TlsPSKIdentity pskIdentity, BcTlsCrypto crypto,
                   CONST.EncryptionType type)
    {
        super(crypto, pskIdentity);

        this.m_Session = session;
        m_EncryptionType = type;
    }

    public TlsSession getSessionToResume()
    {
        return this.m_Session;
    }

    /**
     * Only logs the level and description as text; the message and cause are not used.
     */
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause)
    {
        Log.e("SA_NETWORK_CONNECTION",
                "SAPSKTlsClient raised alert: " + AlertLevel.getText(alertLevel)
                        + ", " + AlertDescription.getText(alertDescription));
    }

    public void notifyAlertReceived(short alertLevel, short alertDescription)
    {
        Log.e("SA_NETWORK_CONNECTION",
                "SAPSKTlsClient received alert: " + AlertLevel.getText(alertLevel)
                        + ", " + AlertDescription.getText(alertDescription));
    }

    /**
     * Calls the base first, then compares the new session ID with the one offered. Equal IDs mean
     * the server resumed it; otherwise a fresh session was established. Either way, the new
     * session is kept for getSessionToResume.
     */
    public void notifyHandshakeComplete()
            throws IOException
    {
        super.notifyHandshakeComplete();

        TlsSession newSession = context.getResumableSession();
        if (newSession != null)
        {
            byte[] newSessionID = newSession.getSessionID();
            String hex = Hex.toHexString(newSessionID);

            if (m_Session != null && Arrays.areEqual(m_Session.getSessionID(), newSessionID))
            {
                Log.d("SA_NETWORK_CONNECTION", "SAPSKTlsClient Resumed session: " + hex);
            }
            else
            {
                Log.d("SA_NETWORK_CONNECTION", "SAPSKTlsClient Established session: " + hex);
            }

            this.m_Session = newSession;
        }
    }

    /**
     * TLS 1.3 suites name no key exchange, so the TLS1_3 case lists only the AEAD suite. Other
     * types use a TLS 1.2 suite that names ECDHE_PSK key exchange.
     */
    public int[] getCipherSuites()
    {
        if (m_EncryptionType == CONST.EncryptionType.TLS1_3)
            return new int[]{CipherSuite.TLS_AES_128_GCM_SHA256};
        else
            return new int[]{CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256};
    }

    /**
     * In TLS 1.3 a PSK is offered as an external PSK rather than through a PSK cipher suite, so
     * the TLS1_3 case wraps the identity's key bytes and name into a single entry. Other types
     * defer to the base class.
     */
    public Vector getExternalPSKs()
    {
        if (m_EncryptionType == CONST.EncryptionType.TLS1_3)
        {

            TlsSecret pskSecret = new BcTlsSecret((BcTlsCrypto)getCrypto(), pskIdentity.getPSK());
            TlsPSK kp = new BasicTlsPSKExternal(pskIdentity.getPSKIdentity(), pskSecret);
            Vector result = new Vector();
            result.addElement(kp);
            return result;
        }
        else
        {
            return super.getExternalPSKs();
        }
    }

    public ProtocolVersion[] getSupportedVersions()
    {
        if (m_EncryptionType == CONST.EncryptionType.TLS1_2)
            return ProtocolVersion.TLSv12.only();
        else if (m_EncryptionType == CONST.EncryptionType.TLS1_3)
            return ProtocolVersion.TLSv13.only();
        else
            return ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12);
    }

    /**
     * Gives the same answer as getSupportedVersions for each type, so whichever method the
     * protocol queries yields one version range.
     */
    public ProtocolVersion[] getProtocolVersions()
    {
        if (m_EncryptionType == CONST.EncryptionType.TLS1_2)
            return ProtocolVersion.TLSv12.only();
        else if (m_EncryptionType == CONST.EncryptionType.TLS1_3)
            return ProtocolVersion.TLSv13.only();
        else
            return ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12);
    }

    /**
     * Starts from the base extensions, creating the table if the base returned none, and adds
     * encrypt-then-MAC to it.
     */
    public Hashtable getClientExtensions()
            throws IOException
    {
        Hashtable clientExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
        TlsExtensionsUtils.addEncryptThenMACExtension(clientExtensions);
        return clientExtensions;
    }

    public void notifyServerVersion(ProtocolVersion serverVersion)
            throws IOException
    {
        super.notifyServerVersion(serverVersion);

        Log.d("SA_NETWORK_CONNECTION", "SAPSKTlsClient notifyServerVersion");
    }
}
