/*
 * Tests CheckPlugin against a simulated device: each test reads or sets up a value, then expects
 * the direct and Reflection variant of a check to accept it at the edge of the allowed margin and
 * reject it one step past. launch builds a fresh activity and plugin before every test, so flags
 * and packages set in one test don't carry into the next. sign puts fake package records into
 * Robolectric's package manager, and the signature tests read them back through the plugin.
 */
package com.taltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckPluginTest {
    private Activity activity;
    private CheckPlugin plugin;

    @Before
    public void launch() {
        // setup() runs the activity through creation and resume, so it has the package manager and
        // application info the plugin queries.
        activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        plugin = new CheckPlugin(activity);
    }

    /**
     * Registers a package record under pkg; a null signature gives an empty signatures array
     * rather than null, which is the unsigned case that unsignedPackageGivesTheFailureAnswers
     * depends on.
     */
    private void sign(String pkg, String signature) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Signature(String) reads its argument as hex text, so test signatures use only hex
        // digits.
        info.signatures = signature == null ? new Signature[0] : new Signature[] {new Signature(signature)};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void debuggerIsNotConnected() {
        assertFalse(plugin.checkDebuggerConnected());
        assertFalse(plugin.checkDebuggerConnectedReflection());
    }

    @Test
    public void debuggableFollowsTheManifestFlag() {
        assertFalse(plugin.checkDebuggable());
        assertFalse(plugin.checkDebuggableReflection());
        // The flag is set on the ApplicationInfo the activity hands out, and both checks must then
        // report true, so they are expected to read the flag at call time rather than keep an
        // earlier answer.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(plugin.checkDebuggable());
        assertTrue(plugin.checkDebuggableReflection());
    }

    @Test
    public void fileLengthAllowsThirtyBytes() {
        long len = plugin.getFileLength();
        assertTrue(len > 0);
        // With a real length of 1000, a reference of 970 must pass and 969 must fail: the file may
        // be up to 30 bytes longer than the reference, inclusive.
        assertTrue(plugin.checkFileLength(len - 30));
        assertTrue(plugin.checkFileLengthReflection(len - 30));
        assertFalse(plugin.checkFileLength(len - 31));
        assertFalse(plugin.checkFileLengthReflection(len - 31));
    }

    @Test
    public void lastModifiedAllowsTenMinutes() {
        long lm = plugin.getLastModified();
        assertTrue(lm > 0);
        // 600000 ms is ten minutes; a reference ten minutes older than the real time passes, one
        // millisecond older fails.
        assertTrue(plugin.checkLastModified(lm - 600000));
        assertTrue(plugin.checkLastModifiedReflection(lm - 600000));
        assertFalse(plugin.checkLastModified(lm - 600001));
        assertFalse(plugin.checkLastModifiedReflection(lm - 600001));
    }

    @Test
    public void installerMatchesPartOfItsName() {
        // No installer has been recorded yet, so even a matching fragment must fail.
        assertFalse(plugin.checkInstallerPackageName("vending"));
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", plugin.getInstallerPackageName());
        // "vending" is only part of "com.android.vending", so the check is expected to match a
        // fragment, not the whole name.
        assertTrue(plugin.checkInstallerPackageName("vending"));
        assertTrue(plugin.checkInstallerPackageNameReflection("vending"));
        assertFalse(plugin.checkInstallerPackageName("amazon"));
        assertFalse(plugin.checkInstallerPackageNameReflection("amazon"));
    }

    @Test
    public void ownSignatureIsComparedByHash() throws Exception {
        sign(activity.getPackageName(), "0123abcd");
        // The expected reference is the hashCode of the one Signature installed for the app.
        int reference = plugin.getPMInfoSignature();
        assertEquals(new Signature("0123abcd").hashCode(), reference);
        assertTrue(plugin.checkPMInfoSignature(reference));
        assertTrue(plugin.checkPMInfoSignatureReflection(reference));
        assertFalse(plugin.checkPMInfoSignature(reference + 1));
        assertFalse(plugin.checkPMInfoSignatureReflection(reference + 1));
    }

    @Test
    public void unsignedPackageGivesTheFailureAnswers() throws Exception {
        sign(activity.getPackageName(), null);
        // With an empty signatures array, -1 and an empty string are the failure answers, and -1
        // passed back must still fail, so it never counts as a matching hash.
        assertEquals(-1, plugin.getPMInfoSignature());
        assertEquals("", plugin.getPMCheckSignature());
        assertFalse(plugin.checkPMInfoSignature(-1));
        assertFalse(plugin.checkPMInfoSignatureReflection(-1));
    }

    @Test
    public void signerMustBeAnInstalledPackageWithTheSameCertificate() throws Exception {
        sign(activity.getPackageName(), "0123abcd");
        sign("com.example.same", "0123abcd");
        sign("com.example.other", "ffff");
        // The certificate comes back as the same hex text it was built from.
        assertEquals("0123abcd", plugin.getPMCheckSignature());
        assertTrue(plugin.checkPMCheckSignature("com.example.same"));
        assertTrue(plugin.checkPMCheckSignatureReflection("com.example.same"));
        assertFalse(plugin.checkPMCheckSignature("com.example.other"));
        assertFalse(plugin.checkPMCheckSignatureReflection("com.example.other"));
        // A package that isn't installed must fail; here only the direct variant is checked.
        assertFalse(plugin.checkPMCheckSignature("com.example.missing"));
    }
}
