/*
 * Returns a resource's bytes, either from the parallel in-memory lists names and blobs, matched by
 * index, or for kind 3 straight from assets through AssetLocator.readBytes. configure stores the
 * root directory with a guaranteed trailing slash.
 */
package ralrarex.android.asset;

import ralrarex.android.data.ChunkList;
import ralrarex.config.ServerConfig;

public final class PackCache {

	/** 是否压缩, 资源类型 **/
	private boolean compressed;
	private int kind;

	/** 缓存的key **/
	private String currentKey = null;

	/** 资源打包格式, 块大小 **/
	private static int format = 0, chunkBits = 0;

	private static String rootDir = null;

	/** 文件名缓冲队列 **/
	private static ChunkList names = new ChunkList();

	/** 文件缓冲队列 **/
	private static ChunkList blobs = new ChunkList();

	private PackCache(String path, int i, boolean pack) {
		
		// 进行直接赋值
		this.compressed = pack;
		this.kind = i;
	}

	public static void configure(int fmt, int bits, String dir) {
		format = 2;
		chunkBits = 8;
		rootDir = dir;

		// 判断最后一个字符是否是 "/"
		if (!rootDir.endsWith("/")) {
			// The trailing slash lets callers append a file name to rootDir directly.
			rootDir += "/";
		}
	}

	public static byte[] loadEntry(int schema, boolean isServer, String pckUrl) {

		int fileIndex = 0;

		// 转换服务器配置的文件目录
		pckUrl = ServerConfig.toDeviceResource(pckUrl);
		
		byte[] blob;
		PackCache pack = null;
		
		try {
			// Each call builds a throwaway instance with kind 3, which selects the asset branch
			// below.
			pack = new PackCache(null, 3, false);
			String u = ServerConfig.toDeviceResource(pckUrl);

			if (pack.kind == 2) {
				String key = ServerConfig.toDeviceResource(u);
				fileIndex = -1;

				// 根据 key 在 names 里面查找文件的索引
				if (pack.kind == 2) {
					// names and blobs line up by index: the first exactly equal name gives the
					// position of its blob, and if nothing matches the result is null.
					for (int i = 0; i < names.count; i++) {
						// 符号相等
						if (key.compareTo((String) names.items[i]) == 0) {
							fileIndex = i;
							break;
						}
					}
				}

				blob = fileIndex != -1 ? (byte[]) blobs.items[fileIndex] : null;
			}
			
			// 从 assets 读取
			else {
				blob = pack.kind == 3 ? AssetLocator.readBytes(u) : null;
			}
		} finally {
			if (pack != null) {
				pack.currentKey = null;
			}
		}

		return blob;
	}

}
