/*
 * Finds an asset by trying density- and locale-specific folders in a fixed order, then reads the
 * first file that opens. It can also check the data against a table of name/data Adler-32 pairs
 * and pass it through ByteTransform.decode. Screen density and locale are worked out once, on the
 * first public lookup that finds country still null. candidatePaths builds the ordered search
 * list, openFirst walks that list through openAsset, and readBytes, openStream and exists all
 * build on openFirst.
 */
package ralrarex.android.asset;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.android.data.Adler32Calculator;
import ralrarex.android.data.ByteTransform;
import ralrarex.android.data.ChecksumException;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.IApplication;
import ralrarex.config.ServerConfig;

/**
 * 按屏幕密度和语言查找并读取 assets 中的资源
 */
public final class AssetLocator {

	private AssetLocator() {
	}

	/**
	 * Stays null until initLocale runs, and the lookup methods test it as their "not yet
	 * initialized" flag.
	 */
	private static String country;


	/**
	 * Index into densityFolders for the device's own density, from 0 to 3.
	 */
	private static int densityIndex;
	
	/** 密度查找文件夹 **/
	private static final String[] densityFolders = {
		 "drawable-ldpi","drawable-mdpi","drawable-hdpi","drawable-xhdpi",
	};

	private static String language;

	/** 资源打包的校验码 **/
	private static long[] checksums;
	/**
	 * When true, readBytes passes the data to ByteTransform.decode after the checksum test.
	 */
	private static boolean checksumsSet;
	
	/** 打开 assets 中的资源 **/
	private static InputStream openAsset(AssetManager am, String name) {

		InputStream is = null;

		// Any failure to open is swallowed, so a missing candidate yields null and openFirst moves
		// on to the next path.
		try {
			// 打开资源文件
			is = am.open(ServerConfig.toDeviceResource(name));
		} catch (Exception e) {

		}

		return is;
	}

	/** 打开指定的地址 **/
	public static InputStream openStream(String name) {
		byte[] b = readBytes(name);
		return new ByteArrayInputStream(b);
	}

	private static void initLocale() {

		// 计算画面密度
		IApplication app = IApplication.getInstance();

		DisplayMetrics m = new DisplayMetrics();

		app.getWindowManager().getDefaultDisplay().getMetrics(m);

		// Turns the density scale into dots per inch, with rounding. For example, scale 1.5 gives
		// 240.5, truncated to 240, which falls in the 180 to 249 band and selects drawable-hdpi
		// (index 2).
		int denstity = (int) ((((float) 160) * m.density) + 0.5f);

		if (0 <= denstity && denstity < 140) {
			densityIndex = 0;
		} else if (140 <= denstity && denstity < 180) {
			densityIndex = 1;
		} else if (180 <= denstity && denstity < 250) {
			densityIndex = 2;
		} else if (250 <= denstity) {
			densityIndex = 3;
		}

		Locale locale = Locale.getDefault();

		language = locale.getLanguage().toLowerCase();
		country = locale.getCountry().toLowerCase();
	}

	/** 设置校验 **/
	public static void setChecksums(long[] chks, boolean encrypt) {
		// chks is read in pairs: each even slot holds the Adler-32 of an asset name, and the next
		// odd slot holds the Adler-32 of that asset's content.
		checksums = chks;
		checksumsSet = encrypt;
	}

	public static String[] candidatePaths(String name) {

		if (country == null) {
			// 重新更新语言环境
			initLocale();
		}

		name = ServerConfig.toDeviceResource(name);

		// 分开符号路径
		String[] segs = StringUtil.split(name, "/");
		String fileName = segs[segs.length - 1];
		String dir = "";

		for (int i = 0; i < segs.length - 1; i++) {
			dir += segs[i] + "/";
		}

		// There is room for a localized and a plain path per density folder, plus the two
		// folder-less paths: ten entries for four folders, and the loops below fill all of them.
		String[] out = new String[densityFolders.length * 2 + 2];
		// The device's own density is tried first, then each higher one, then each lower one, then
		// the bare directory. For example, with index 2 the order is hdpi, xhdpi, mdpi, ldpi, dir,
		// and each step tries the currentLproj subfolder before the plain file.
		int n = 0;

		// 加载设备密度大于或者等于当前游戏密度时
		for (int i = densityIndex; i < densityFolders.length; i++) {
			out[n++] = dir + densityFolders[i] + "/" + LocaleStrings.currentLproj() + "/" + fileName;
			out[n++] = dir + densityFolders[i] + "/" + fileName;
		}

		// 当设备密度小于当前压缩密度时，代表是支持向下兼容
		for (int i = densityIndex - 1; i >= 0; i--) {
			out[n++] = dir + densityFolders[i] + "/" + LocaleStrings.currentLproj() + "/" + fileName;
			out[n++] = dir + densityFolders[i] + "/" + fileName;
		}

		out[n++] = dir + LocaleStrings.currentLproj() + "/" + fileName;
		out[n++] = dir + fileName;
		return out;
	}

	/** 读取资源字节 **/
	public static byte[] readBytes(String name) {
		if (country == null) {
			// 重新更新语言环境
			initLocale();
		}

		// 打开资源入口
		InputStream is = null;

		byte[] out = null;

		try {
			is = openFirst(name);

			if (is != null) {

				// 读取资源数据
				out = DataStreams.readAll(is);

				if (checksums != null) {
					boolean valid = false;
					// The key hashes the name exactly as passed in, not the converted device path,
					// using the platform default charset.
					long key = Adler32Calculator.checksum(name.getBytes());

					for (int i = 0; i < checksums.length; i += 2) {
						if (checksums[(i + 0)] == key) {
							
							// 计算并且对比校验码, 只对比第一个匹配项
							long value = Adler32Calculator.checksum(out);
							
							if (value == checksums[(i + 1)]) {
								valid = true;
							}
							break;
						}
					}
					
					// 校验不匹配
					if (!valid) {
						// This is also thrown when no pair has a matching name key, so once a
						// table is set every asset read must be listed in it.
						throw new ChecksumException();
					}
				}

				// 需要解密的文件
				if (checksumsSet) {
					ByteTransform.decode(out);
				}
			}
		} catch (Throwable e) {
			// 原样抛出读取或校验失败的异常
			throw AssetLocator.<RuntimeException>rethrow(e);
		}

		// 断开流和文件的引用
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
		}

		// Null when none of the candidate paths could be opened.
		return out;

	}

	public static boolean exists(String name) {

		if (country == null) {
			// 重新更新语言环境
			initLocale();
		}

		// 打开资源入口
		InputStream is = null;

		boolean out = false;

		try {
			is = openFirst(name);

			// Only tests that some candidate opens; nothing is read or checked, and the stream is
			// closed in finally.
			out = is != null ? true : false;
		} catch (Exception e) {

		}

		// 断开流和文件的引用
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
		}

		return out;
	}

	/** 随着路径的查找，获取第一路径匹配的返回 **/
	private static InputStream openFirst(String name) {
		// 在资源文件中，遍历寻找第一个找到的文件
		// "assets/" 文件目录
		AssetManager am = IApplication.getInstance().getAssets();

		// Paths are tried in the order candidatePaths returns them; the first that opens wins and
		// later ones are never touched.
		String[] possible_paths = candidatePaths(ServerConfig.toDeviceResource(name));

		InputStream is = null;
		
		for(int i= 0;i <possible_paths.length;i++) {
			
			String path = possible_paths[i];
			is = openAsset(am, path);
			
			if (is != null) {
				break;
			}
		}
		return is;
	}

	/** 不经包装地抛出任意异常 **/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original Throwable, checked or not, is thrown as is.
		// readBytes instantiates T as RuntimeException, so it needs no throws clause and its
		// caller receives the unwrapped exception.
		throw (T) thrown;
	}

}
