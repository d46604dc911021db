/*
 * Writes check results straight into a license manager's package-private fields; three callbacks
 * set the ready flag to 1 along with a status.
 */
package ralrarex.android.license;

import com.android.vending.licensing.q;
import com.android.vending.licensing.r;

final class LicenseCallback implements r {

    /** 所属的许可证管理器 */
    private LicenseManager manager;

    LicenseCallback(LicenseManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void a() {
        manager.resultReady = 1;
        manager.licenseStatus = LicenseManager.VALID;
    }

    @Override
    public void b() {
        manager.resultReady = 1;
        manager.licenseStatus = LicenseManager.RETRY;
    }

    /**
     * Also keeps the argument's text as the error message.
     */
    @Override
    public void a(q reason) {
        manager.resultReady = 1;
        manager.licenseStatus = LicenseManager.INVALID;
        manager.errorMessage = reason.toString();
    }

    @Override
    public void a(int reason) {
        manager.errorCode = reason;
    }

}
