/*
 * Binary file-chunk message of type FileData. Unlike the JSON messages, it overrides length and
 * toBytes to write four UTF-16LE strings, each after a 4-byte length prefix, then offset, buffer
 * length, file length, the data type ordinal and the raw data bytes. Every number is written
 * little-endian. parse reads the same layout back, checking each length against the array before
 * decoding, and rebuilds the message through the five-argument constructor plus setters. length
 * must match what toBytes writes, because toBytes allocates exactly that many bytes.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.talraro.unitelavie.service.common.DataTransferType;
import com.talraro.unitelavie.utils.ByteConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 文件数据传输消息体
 */
public class FileDataMessage extends AbstractMessage {

    /**
     * 文件ID
     */
    private String fileId;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件相对路径
     */
    private String relativePath;
    /**
     * 文件长度，字节
     */
    private Long fileLength;
    /**
     * 数据偏移量
     */
    private Long offset;
    /**
     * 数据缓冲区大小
     */
    private Integer bufferLength;
    /**
     * 数据
     */
    private byte[] data;
    /**
     * 数据传输类型
     */
    private DataTransferType dataType;

    /**
     * Leaves every file field null. length and toBytes throw NullPointerException until fileId,
     * fileName, relativePath, offset, bufferLength, fileLength, dataType and data are all set.
     */
    public FileDataMessage() {
        super(MessageType.FileData);
    }

    /**
     * Used by parse. It fills the id, type and path fields but leaves offset, bufferLength,
     * fileLength and data to the setters.
     */
    public FileDataMessage(String id, DataTransferType dataType, String fileId, String relativePath, String fileName) {
        super(MessageType.FileData);
        setId(id);
        setFileId(fileId);
        setRelativePath(relativePath);
        setFileName(fileName);
        this.dataType = dataType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public Long getFileLength() {
        return fileLength;
    }

    public void setFileLength(Long fileLength) {
        this.fileLength = fileLength;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Integer getBufferLength() {
        return bufferLength;
    }

    public void setBufferLength(Integer bufferLength) {
        this.bufferLength = bufferLength;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public DataTransferType getDataType() {
        return dataType;
    }

    public void setDataType(DataTransferType dataType) {
        this.dataType = dataType;
    }

    @Override
    public int length() {
        // The constants sum to 40 fixed bytes: four 4-byte prefixes plus offset 8, buffer length
        // 4, file length 8 and data type 4. Example: a 36-char id (72 bytes), fileId "a1" (4),
        // name "x.txt" (10), empty path (0) and 100 data bytes give 72+4+10+0+40+100 = 226. Only
        // data.length is counted here, not bufferLength.
        return getId().getBytes(StandardCharsets.UTF_16LE).length
                + 8
                + getFileId().getBytes(StandardCharsets.UTF_16LE).length
                + 4
                + getFileName().getBytes(StandardCharsets.UTF_16LE).length
                + 4
                + getRelativePath().getBytes(StandardCharsets.UTF_16LE).length
                + 24
                + data.length;
    }

    @Override
    public byte[] toBytes() {
        // The buffer is sized from length(). If length() and the writes below disagree, put throws
        // BufferOverflowException or the final get throws BufferUnderflowException.
        int length = length();
        byte[] bytes = new byte[length];

        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        ((Buffer) byteBuffer).clear();

        byte[] b = getId().getBytes(StandardCharsets.UTF_16LE);
        // reverseBytes on this big-endian buffer lays each number out little-endian, so a length
        // of 72 becomes the bytes 48 00 00 00.
        byteBuffer.putInt(Integer.reverseBytes(b.length));
        byteBuffer.put(b);
        b = getFileId().getBytes(StandardCharsets.UTF_16LE);
        byteBuffer.putInt(Integer.reverseBytes(b.length));
        byteBuffer.put(b);
        // The path goes before the file name, the order parse reads them in. length() adds them in
        // another order, which leaves the total unchanged.
        b = getRelativePath().getBytes(StandardCharsets.UTF_16LE);
        byteBuffer.putInt(Integer.reverseBytes(b.length));
        byteBuffer.put(b);
        b = getFileName().getBytes(StandardCharsets.UTF_16LE);
        byteBuffer.putInt(Integer.reverseBytes(b.length));
        byteBuffer.put(b);
        byteBuffer.putLong(Long.reverseBytes(getOffset()));
        // Writes the bufferLength field rather than data.length. parse uses this value to decide
        // how many data bytes to take.
        byteBuffer.putInt(Integer.reverseBytes(getBufferLength()));
        byteBuffer.putLong(Long.reverseBytes(getFileLength()));
        // The data type travels as its enum ordinal, so reordering the DataTransferType constants
        // changes what is sent and how it is read back.
        byteBuffer.putInt(Integer.reverseBytes(getDataType().ordinal()));

        byteBuffer.put(getData());

        ((Buffer) byteBuffer).flip();
        byteBuffer.get(bytes, 0, length);
        return bytes;
    }

    /**
     * isWindows is handed to every ByteConverter read of a length or number. Strings are decoded
     * as UTF-16LE no matter what the flag is.
     */
    public static FileDataMessage parse(byte[] bytes, boolean isWindows) {
        // I      ID Length
        // {}     ID
        // I      File ID Length
        // {}     File ID
        // I      Relative Path Length
        // {}     Relative Path
        // I      File Name Length
        // {}     File Name
        // J      Offset
        // I      Buffer Length
        // J      File Length
        // I      Data Type
        // {}     Data
        int index = 0;
        // index is still 0, so the id bytes start at index + 4, just past the prefix. The next
        // line then moves index past both the prefix and the id.
        int len = ByteConverter.toInteger(bytes, index, isWindows);

        // Each string length is checked against the remaining bytes before decoding. A negative or
        // oversized prefix then fails with a message naming the length and offset.
        checkRange(bytes, index + 4, len);
        String id = new String(bytes, index + 4, len, StandardCharsets.UTF_16LE);
        index += len + 4;
        int fileIdLength = ByteConverter.toInteger(bytes, index, isWindows);
        index += 4;
        checkRange(bytes, index, fileIdLength);
        String fileId = new String(bytes, index, fileIdLength, StandardCharsets.UTF_16LE);
        index += fileIdLength;

        int relativePathLength = ByteConverter.toInteger(bytes, index, isWindows);
        index += 4;
        checkRange(bytes, index, relativePathLength);
        String relativePath = new String(bytes, index, relativePathLength, StandardCharsets.UTF_16LE);
        index += relativePathLength;

        int fileNameLength = ByteConverter.toInteger(bytes, index, isWindows);
        index += 4;
        checkRange(bytes, index, fileNameLength);
        String fileName = new String(bytes, index, fileNameLength, StandardCharsets.UTF_16LE);
        index += fileNameLength;
        long offset = ByteConverter.toLong(bytes, index, isWindows);
        index += 8;
        int bufferLength = ByteConverter.toInteger(bytes, index, isWindows);
        index += 4;
        Long fileLength = ByteConverter.toLong(bytes, index, isWindows);
        index += 8;
        DataTransferType[] dataTypes = DataTransferType.values();
        int dataTypeIndex = ByteConverter.toInteger(bytes, index, isWindows);
        // The ordinal must name an existing constant. If DataTransferType had three constants, a
        // value of 3 or -1 would throw here.
        if (dataTypeIndex < 0 || dataTypeIndex >= dataTypes.length) {
            throw new IndexOutOfBoundsException("Invalid data type: " + dataTypeIndex);
        }
        DataTransferType dataType = dataTypes[dataTypeIndex];
        index += 4;

        // bufferLength alone decides how many trailing bytes become data. Bytes past that span are
        // ignored, and a negative value is rejected by checkRange.
        checkRange(bytes, index, bufferLength);
        byte[] data = new byte[bufferLength];
        // Copies exactly bufferLength bytes, starting at index, into the new data array by way of
        // a temporary buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferLength);
        ((Buffer) byteBuffer).clear();
        byteBuffer.put(bytes, index, bufferLength);
        ((Buffer) byteBuffer).flip();
        byteBuffer.get(data, 0, bufferLength);

        // The constructor's random UUID is replaced at once by its own setId call with the parsed
        // id.
        FileDataMessage message = new FileDataMessage(id, dataType, fileId, relativePath, fileName);
        message.setOffset(offset);
        message.setBufferLength(bufferLength);
        message.setFileLength(fileLength);
        message.setData(data);
        return message;
    }

    private static void checkRange(byte[] bytes, int index, int length) {
        // Rejects a negative index or length, an index past the end, or a span running past the
        // end. Comparing length with bytes.length - index avoids the int overflow that index +
        // length could hit: index 10 and length 2147483647 on a 20-byte array is caught because
        // 2147483647 > 10.
        if (index < 0 || length < 0 || index > bytes.length || length > bytes.length - index) {
            throw new IndexOutOfBoundsException("Invalid length " + length + " at offset " + index);
        }
    }
}
