/*
 * Runs a license check and holds its outcome for polling. startCheck resets the state and hands
 * the shared callback to the checker, the callback writes the result fields, and the getters read
 * them back.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.c_2;
import com.android.vending.licensing.h;
import com.android.vending.licensing.r;

/**
 * 许可证验证管理器
 */
public final class LicenseManager {

    private h checker;

    /**
     * Built with this manager so its methods can write the fields below directly.
     */
    private r callback = new LicenseCallback(this);

    /**
     * Stays 0 until a status callback sets it to 1; startCheck puts it back to 0.
     */
    int resultReady = 0;

    int licenseStatus = RETRY;

    int errorCode;

    String errorMessage;

    /** 未验证 */
    public static final int RETRY = 2;

    /** 验证成功 */
    public static final int VALID = 1;

    /** 验证失败 */
    public static final int INVALID = 0;

    /**
     * 构造函数
     * 
     * @param context 活动情景
     */
    public LicenseManager(Activity context) {
        super();
        checker = new h(context, new c_2(), "YOUR_BASE64_PUBLIC_KEY");
    }

    /**
     * 开始验证
     */
    public void startCheck() {
        resultReady = 0;
        licenseStatus = RETRY;
        // Integer.MAX_VALUE marks that no error code has arrived during this check.
        errorCode = Integer.MAX_VALUE;
        checker.a(callback);
    }

    /** @return 验证完成标记 */
    public int getResultReady() {
        return resultReady;
    }

    /** @return 验证结果 */
    public int getLicenseStatus() {
        return licenseStatus;
    }

    /** @return 验证错误代码 */
    public int getErrorCode() {
        return errorCode;
    }

    /** @return 验证错误消息 */
    public String getErrorMessage() {
        return errorMessage;
    }

}
