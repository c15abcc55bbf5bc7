/*
 * Turns received message bodies back into message objects. Three overloads wrap fastjson2 parsing
 * of a whole array, a string or an array slice into a given class. parse(Packet) reads the message
 * type from the packet header and picks the matching class, sending FileData to the binary
 * FileDataMessage.parse with a flag taken from the header's platform. Unhandled types and a null
 * packet both yield null, so callers must check the result before using it.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.JSON;
import com.talraro.unitelavie.service.common.PlatformType;
import com.talraro.unitelavie.service.core.net.packet.Packet;

import java.nio.charset.StandardCharsets;

public class MessageConverter {

    /**
     * Private, so the class is reached only through its static methods.
     */
    private MessageConverter() {
        // blank
    }

    /**
     * Parses the whole array as JSON into clz, which matches the UTF-8 JSON form produced by
     * AbstractMessage.toBytes.
     */
    public static <T> T parse(byte[] bytes, Class<T> clz) {
        return JSON.parseObject(bytes, clz);
    }

    public static <T> T parse(String str, Class<T> clz) {
        return JSON.parseObject(str, clz);
    }

    /**
     * Decodes only length bytes starting at offset, as UTF-8, for a JSON body held inside a larger
     * array. Offset 4 with length 10 reads bytes 4 through 13.
     */
    public static <T> T parse(byte[] bytes, int offset, int length, Class<T> clz) {
        return JSON.parseObject(bytes, offset, length, StandardCharsets.UTF_8, clz);
    }

    /**
     * A null packet skips the switch and reaches the final return null instead of throwing.
     */
    public static Message parse(Packet packet) {
        if (packet != null) {
            // 消息体转对象
            switch (packet.getHeader().getMessageType()) {
                case Accept:
                    return MessageConverter.parse(packet.getBody(), AcceptMessage.class);
                case CalculateData:
                    return MessageConverter.parse(packet.getBody(), CalculateDataMessage.class);
                case CalculateDataResult:
                    return MessageConverter.parse(packet.getBody(), CalculateDataResultMessage.class);
                case CancelTransferData:
                    return MessageConverter.parse(packet.getBody(), CancelTransferDataMessage.class);
                case CloseTransferData:
                    return MessageConverter.parse(packet.getBody(), CloseTransferDataMessage.class);
                case Connect:
                    return MessageConverter.parse(packet.getBody(), ConnectMessage.class);
                case ExitGroup:
                    return MessageConverter.parse(packet.getBody(), ExitGroupMessage.class);
                case FileData:
                    // FileData bodies are binary, not JSON, so they bypass the JSON overloads.
                    // isWindows is true only when the header's system type is
                    // PlatformType.Windows, and FileDataMessage.parse passes it on to
                    // ByteConverter for every numeric field.
                    return FileDataMessage.parse(packet.getBody(), packet.getHeader().getSystemType() == PlatformType.Windows);
                case FileListConfirm:
                    return MessageConverter.parse(packet.getBody(), FileListConfirmMessage.class);
                case FileList:
                    return MessageConverter.parse(packet.getBody(), FileListMessage.class);
                case GroupDiscovery:
                    return MessageConverter.parse(packet.getBody(), GroupDiscoveryMessage.class);
                case PrepareDataTransfer:
                    return MessageConverter.parse(packet.getBody(), PrepareDataTransferMessage.class);
                case PrepareDataTransferResult:
                    return MessageConverter.parse(packet.getBody(), PrepareDataTransferResultMessage.class);
                case Reject:
                    return MessageConverter.parse(packet.getBody(), RejectMessage.class);
                case ShareCancel:
                    return MessageConverter.parse(packet.getBody(), ShareCancelMessage.class);
                case Share:
                    return MessageConverter.parse(packet.getBody(), ShareMessage.class);
                case ShareResult:
                    return MessageConverter.parse(packet.getBody(), ShareResultMessage.class);
                case TransferDataCompleted:
                    return MessageConverter.parse(packet.getBody(), TransferDataCompletedMessage.class);
                case TransferError:
                    return MessageConverter.parse(packet.getBody(), TransferErrorMessage.class);
                case UpdateGroupInfo:
                    return MessageConverter.parse(packet.getBody(), UpdateGroupInfoMessage.class);
                case UpdateMachineInfo:
                    return MessageConverter.parse(packet.getBody(), UpdateMachineInfoMessage.class);
                case InitProjection:
                    return MessageConverter.parse(packet.getBody(), InitProjectionMessage.class);
                case InitProjectionResult:
                    return MessageConverter.parse(packet.getBody(), InitProjectionResultMessage.class);
                case StopProjection:
                    return MessageConverter.parse(packet.getBody(), StopProjectionMessage.class);
                case StopProjectionResult:
                    return MessageConverter.parse(packet.getBody(), StopProjectionResultMessage.class);
                case ReconnectProjection:
                    return MessageConverter.parse(packet.getBody(), ReconnectProjectionMessage.class);
                case ReconnectProjectionResult:
                    return MessageConverter.parse(packet.getBody(), ReconnectProjectionResultMessage.class);
                case WebRTCReady:
                    return MessageConverter.parse(packet.getBody(), WebRTCReadyMessage.class);
                case WebRTCOffer:
                    return MessageConverter.parse(packet.getBody(), WebRTCOfferMessage.class);
                case WebRTCAnswer:
                    return MessageConverter.parse(packet.getBody(), WebRTCAnswerMessage.class);
                case WebRTCClosed:
                    return MessageConverter.parse(packet.getBody(), WebRTCClosedMessage.class);
                // Types with no case, such as Disconnect, FolderData or Result, end here and the
                // method returns null. A new message class needs its own case to be parsed at all.
                default:
                    // blank
                    break;
            }
        }
        return null;
    }

}
