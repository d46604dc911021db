/*
 * Collects written bytes in a growing list of 256-byte arrays, so appending never copies earlier
 * data. When the last chunk is full, only the outer array of chunk references grows, by one slot.
 * offset and chunkIndex mark the next free byte and size counts all bytes written, while copyOut
 * reads a range back across chunk boundaries.
 */
package ralrarex.android.asset;

import java.io.OutputStream;

/**
 * 数组拼合容器的流
 * 拼合容器在达到最大容量时，将自动追加新的256字节分块
 */
public final class ChunkedBuffer extends OutputStream {
	
	/** 扩展区数据项, 当前容量 **/
	private byte[][] chunks;
	private int size;
	private int offset, chunkIndex;
	
	/** 数组拼合容器 **/
	public ChunkedBuffer() {
		// 构造对象
		this.chunks = new byte[1][256];
		this.offset = this.size = 0;
		this.chunkIndex = 0;
	}

	/** 返回存储的字节大小 **/
	public final int getSize() {
		return size;
	}
	
	/** 复制拼合内存 **/
	public final byte[] copyOut(int offs, int length, byte[] dataBuf) {
		// 复制内存容器
		byte[] buf = new byte[length];
		
		// 获取索引值
		int i = offs / 256;
		
		// Splits the start position into chunk and offset; for example, position 600 maps to chunk
		// 2 at offset 88.
		int p = offs % 256, o = 0;
		
		for (; i < this.chunks.length && o < length; i++, p = 0) {
			// 计算最大容量
			int n = length - o;
			
			byte[] chunk = this.chunks[i];
			
			if (n > chunk.length - p) {
				n = chunk.length - p;
			}
			
			// 复制内存
			System.arraycopy(chunk, p, buf, o, n);
			
			o += n;
		}
		
		return buf;
	}

	@Override
	public final void close() {
		// 清理数据
		for (int i = this.chunks.length - 1; i > 0; i--) {
			this.chunks[i] = null;
		}
		
		// After close the buffer holds no chunks, so it must not be written to again.
		this.chunks = null;
		this.offset = this.size = 0;
		this.chunkIndex = 0;
	}

	@Override
	public final void flush() {
		
	}

	/** 将一个字节写入流 **/
	@Override
	public final void write(int b) {
		
		// 判断分区索引,如果超过数据长度，则进行拼合
		if (this.offset >= 256) {
			// The move to a new chunk is lazy: a full chunk is only left when the next byte
			// arrives, so grow runs only when data actually spills over.
			this.chunkIndex++;
			this.offset = 0;

			if (this.chunkIndex >= this.chunks.length) {
				grow();
			}
		}

		// 将数据压入队列
		this.chunks[this.chunkIndex][this.offset++] = (byte) (b & 0xFF);
		
		// 增加长度
		this.size++;
	}

	 /** 写入一个字节数组 **/
	@Override
	public final void write(byte[] data) {
		write(data, 0, data.length);
	}
	
	@Override
	public final void write(byte[] data, int src, int offs) {
		// Here offs counts the bytes still to copy and src is the read position in data. Each pass
		// fills at most the rest of the current chunk, so 300 bytes into an empty buffer go in as
		// 256, then 44.
		while (offs > 0) {
			// 判断分区索引,如果超过数据长度，则进行拼合
			if (this.offset >= 256) {
				this.chunkIndex++;
				this.offset = 0;

				if (this.chunkIndex >= this.chunks.length) {
					grow();
				}
			}
			
			int n = 256 - this.offset;
			
			if (n > offs) {
				n = offs;
			}

			System.arraycopy(data, src, this.chunks[chunkIndex], this.offset, n);
			
			this.offset += n;
			
			this.size += n;
			
			offs -= n;
			
			src += n;
		}
	}
	
	/** 增加容量 **/
	private void grow() {
		byte[][] b = new byte[this.chunks.length + 1][];
		System.arraycopy(this.chunks, 0, b, 0, this.chunks.length);
		b[b.length - 1] = new byte[256];
		this.chunks = b;
	}
}
