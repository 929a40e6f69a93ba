/*
 * Holds a firmware image in memory with one extra byte, the XOR of all content bytes, and slices
 * it for sending. It cuts the image into blocks of fileBlockSize bytes and each block into chunks
 * of at most CHUNK_SIZE. SuotaManager reads the block count, each block's length for PATCH_LEN and
 * its chunks for PATCH_DATA, so the block size must be set before those calls.
 */
package com.dialog.suota.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 固件镜像：文件内容后附一字节校验(所有字节的异或)，按块发送，每块再拆成20字节的包
 */
public class File {
    private final byte[] bytes;
    /**
     * Defaults to 1, which makes every byte its own block.
     */
    private int fileBlockSize = 1;

    File(byte[] content) {
        bytes = new byte[content.length + 1];
        byte crc = 0;
        for (int i = 0; i < content.length; i++) {
            bytes[i] = content[i];
            crc ^= content[i];
        }
        // For example, content {0x01, 0x02, 0x04} is stored as {0x01, 0x02, 0x04, 0x07}.
        bytes[content.length] = crc;
    }

    public static File getByAbsoutFilePath(String filePath) throws IOException {
        InputStream in = new FileInputStream(filePath);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until end of stream; an empty file gives a one-byte image holding only the
            // check byte.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new File(out.toByteArray());
        } finally {
            in.close();
        }
    }

    public void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
    }

    public int getNumberOfBlocks() {
        // Rounds up, e.g. 100 stored bytes at 40 per block give 3 blocks.
        return (bytes.length + fileBlockSize - 1) / fileBlockSize;
    }

    /**
     * 第index块拆成的包
     */
    public byte[][] getBlock(int index) {
        int start = index * fileBlockSize;
        // The last block may be shorter, e.g. block 2 of 100 bytes is 20 long; the index must be
        // below getNumberOfBlocks.
        int len = Math.min(fileBlockSize, bytes.length - start);
        byte[][] chunks = new byte[(len + Statics.CHUNK_SIZE - 1) / Statics.CHUNK_SIZE][];
        for (int i = 0; i < chunks.length; i++) {
            int chunkLen = Math.min(Statics.CHUNK_SIZE, len - i * Statics.CHUNK_SIZE);
            chunks[i] = new byte[chunkLen];
            System.arraycopy(bytes, start + i * Statics.CHUNK_SIZE, chunks[i], 0, chunkLen);
        }
        return chunks;
    }

    public int getBlockLength(int index) {
        return Math.min(fileBlockSize, bytes.length - index * fileBlockSize);
    }
}
