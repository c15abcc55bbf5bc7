// Stand-in for the PC program (the app's peer on the LAN), for runs and tests; not part of the app.
package pcstandin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The PC's SDP answer to the app's WebRTC offer: one m-section per offered one, in order. Audio
 * and video are answered sendonly (recvonly if the app offered to send), with the first offered
 * codec, and both belong to one media stream (a=msid and a=ssrc msid); the data channel section is
 * accepted. No media or ICE flows: credentials, fingerprint and SSRCs are fresh random values.
 */
final class SdpAnswer {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<String> session = new ArrayList<>();
    private final List<List<String>> sections = new ArrayList<>();
    private final String streamId = "pcstandin-" + random(8);

    /**
     * Throws IllegalArgumentException when the offer lacks what an answerer needs.
     */
    SdpAnswer(String offer) {
        if (offer == null || !offer.startsWith("v=0")) {
            throw new IllegalArgumentException("no v=0 line");
        }
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!line.isEmpty()) {
                (sections.isEmpty() ? session : sections.get(sections.size() - 1)).add(line);
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("no m= section");
        }
        for (List<String> section : sections) {
            for (String name : new String[]{"mid:", "ice-ufrag:", "ice-pwd:", "fingerprint:"}) {
                if (attribute(section, name) == null) {
                    throw new IllegalArgumentException(section.get(0) + " has no a=" + name);
                }
            }
            if (section.get(0).split(" ").length < 4) {
                throw new IllegalArgumentException(section.get(0) + " has no format");
            }
        }
    }

    String streamId() {
        return streamId;
    }

    String offerSections() {
        List<String> media = new ArrayList<>();
        for (List<String> section : sections) {
            media.add(section.get(0).substring(2).split(" ")[0]);
        }
        return String.join(",", media);
    }

    /**
     * The b=AS value (kbps) of the first offered video section, or "none".
     */
    String videoBandwidth() {
        for (List<String> section : sections) {
            if (section.get(0).startsWith("m=video")) {
                for (String line : section) {
                    if (line.startsWith("b=AS:")) {
                        return line.substring(5).trim();
                    }
                }
                break;
            }
        }
        return "none";
    }

    String build(String address) {
        String ice = "a=ice-ufrag:" + random(8) + "\r\na=ice-pwd:" + random(24) + "\r\na=ice-options:trickle\r\n";
        StringBuilder fingerprint = new StringBuilder("a=fingerprint:sha-256 ");
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        String cname = random(16);
        List<String> mids = new ArrayList<>();
        for (List<String> section : sections) {
            mids.add(attribute(section, "mid:"));
        }

        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(RANDOM.nextLong() & Long.MAX_VALUE).append(" 2 IN IP4 ").append(address)
                .append("\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ").append(String.join(" ", mids))
                .append("\r\na=msid-semantic: WMS ").append(streamId).append("\r\n");
        for (List<String> section : sections) {
            String[] m = section.get(0).substring(2).split(" ");
            boolean rtp = m[0].equals("audio") || m[0].equals("video");
            sdp.append("m=").append(m[0]).append(" 9 ").append(m[2]).append(' ').append(m[3]).append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n").append(rtp ? "a=rtcp:9 IN IP4 0.0.0.0\r\n" : "").append(ice);
            sdp.append(fingerprint).append("\r\na=setup:active\r\na=mid:").append(attribute(section, "mid:")).append("\r\n");
            if (!rtp) {
                String port = attribute(section, "sctp-port:");
                sdp.append("a=sctp-port:").append(port == null ? "5000" : port).append("\r\na=max-message-size:262144\r\n");
                continue;
            }
            boolean send = !section.contains("a=sendonly") && !section.contains("a=inactive");
            String track = streamId + "-" + m[0];
            sdp.append(send ? "a=sendonly\r\na=msid:" + streamId + " " + track + "\r\n" : "a=recvonly\r\n");
            sdp.append("a=rtcp-mux\r\n");
            for (String line : section) {
                if (line.startsWith("a=rtcp-rsize") || line.matches("a=(rtpmap|rtcp-fb|fmtp):" + m[3] + " .*")) {
                    sdp.append(line).append("\r\n");
                }
            }
            if (send) {
                long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE);
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(track).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /**
     * Value of a=NAME in the section, else at session level.
     */
    private String attribute(List<String> section, String name) {
        for (List<String> scope : List.of(section, session)) {
            for (String line : scope) {
                if (line.startsWith("a=" + name)) {
                    return line.substring(2 + name.length()).trim();
                }
            }
        }
        return null;
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return text.toString();
    }
}
