/*
 * Checks the PermissionUpgradeService looked up through ServiceFactory. After a SQL script runs,
 * it appends seven permission entries only when the recorded cosmic_bos platform version is new
 * enough, and it reports a failing permission service in its result. Each run sets the version and
 * empties the appended list first, and the injected failure is cleared after every test.
 */
package kd.eafc.fm.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.efm.servicehelper.ServiceFactory;

class PermissionUpgradeServiceTest {

    /**
     * The script arguments are fixed, so only the platform version changes between runs.
     */
    private static UpgradeResult upgrade(String platformVersion) {
        IndustryVersionServiceHelper.setVersion("cosmic_bos", "kingdee", platformVersion);
        PermissionServiceHelper.getAppended().clear();
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("PermissionUpgradeService");
        return service.afterExecuteSqlWithResult("1.0", "1", "db", "x.sql");
    }

    @AfterEach
    void reset() {
        PermissionServiceHelper.setFailure(null);
    }

    @Test
    void serviceFactoryRefusesUnknownNames() {
        // An unknown name raises a KDBizException naming the service rather than returning null.
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"));
    }

    @Test
    void newerPlatformAppendsTheSevenEntries() {
        UpgradeResult result = upgrade("6.0.1");
        assertTrue(result.isSuccess());
        assertEquals(7, PermissionServiceHelper.getAppended().size());
        // Each appended entry is an array; the entry whose first element is fpy_behavior_log is
        // checked element by element against fixed values.
        Object[] first = PermissionServiceHelper.getAppended().stream()
                .filter(d -> "fpy_behavior_log".equals(d[0])).findFirst().orElseThrow();
        assertEquals("47150e89000000ac", first[1]);
        assertEquals("fpy_behavior_log", first[2]);
        assertEquals("47156aff000000ac", first[3]);
    }

    @Test
    void oldOrMissingVersionAppendsNothing() {
        // Version 5.9 and a missing version both succeed while appending nothing.
        assertTrue(upgrade("5.9").isSuccess());
        assertEquals(0, PermissionServiceHelper.getAppended().size());
        assertTrue(upgrade(null).isSuccess());
        assertEquals(0, PermissionServiceHelper.getAppended().size());
    }

    @Test
    void failedAppendIsReported() {
        PermissionServiceHelper.setFailure(new IllegalStateException("permission service down"));
        UpgradeResult result = upgrade("7.0");
        // The failure comes back as an unsuccessful result carrying the exception message, not as
        // a thrown exception.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("permission service down"));
    }
}
