/*
 * Robolectric tests of one-click phone login through the bridge's pnvs channel; each phone() call
 * sets the SIM number and permission before building a fresh web shell. They check the masked
 * number and token replies sent to window.__cwypPnvsResolve, and the replies when the permission
 * is denied or its dialog is cancelled. They also check the failure message when there is no
 * number, and that a reset drops an answer still on its way.
 */
package com.priretia.app001

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PhoneLoginTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun phone(number: String?, granted: Boolean = true): WebShell {
        // Sets the SIM's line number, with null meaning none, and grants READ_PHONE_STATE unless
        // told not to, all before WebShell builds the activity.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(number)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        return WebShell()
    }

    private fun WebShell.pnvs(id: String, action: String) =
        bridge.postMessage("""{"channel":"pnvs","id":"$id","action":"$action"}""")

    @Test
    fun prefetchMaskGivesTheMaskedNumber() {
        val shell = phone("13812345678")
        shell.pnvs("p1", "prefetchMask")

        assertEquals("138****5678", shell.reply("__cwypPnvsResolve", "p1").getString("maskedMobile"))
        // The last evaluated script names the element id 'cwyp-masked-mobile' and passes the
        // masked number as an argument.
        assertTrue(shell.scripts.last().contains("'cwyp-masked-mobile'") && shell.scripts.last().contains("('138****5678')"))
    }

    @Test
    fun getTokenGivesAnAccessToken() {
        // Only digits are kept, the last 11 of them, so "+86 138 1234 5678" becomes 13812345678.
        val shell = phone("+86 138 1234 5678")
        shell.pnvs("t1", "getToken")

        val reply = shell.reply("__cwypPnvsResolve", "t1")
        assertTrue(reply.getString("accessToken").isNotEmpty())
        // A successful token reply has no msg key at all.
        assertFalse(reply.has("msg"))
    }

    @Test
    fun deniedOrCancelledPermissionStillReplies() {
        val shell = phone("13812345678", granted = false)
        shell.pnvs("t1", "getToken")
        // The rationale dialog appears only after the main looper runs; Continue then launches the
        // permission request.
        idleMain()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val request = shadowOf(shell.activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        // Denial is delivered by hand through onRequestPermissionsResult, which reaches the
        // RequestPermission handler and answers false.
        shell.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals("未授权电话状态权限，无法使用一键登录", shell.reply("__cwypPnvsResolve", "t1").getString("msg"))

        shell.pnvs("p2", "prefetchMask")
        idleMain()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).cancel()
        // Cancelling the dialog answered false. The refused prefetch replies with the id alone,
        // carrying no number, token or message.
        val reply = shell.reply("__cwypPnvsResolve", "p2")
        assertFalse(reply.has("maskedMobile") || reply.has("accessToken") || reply.has("msg"))
    }

    @Test
    fun noSimNumberSendsTheFailureMessageToThePage() {
        val shell = phone(null)
        // With no number, the client's failure message reaches the page unchanged as msg.
        shell.pnvs("t1", "getToken")

        assertEquals("未能获取本机号码，请确认已插入SIM卡", shell.reply("__cwypPnvsResolve", "t1").getString("msg"))
    }

    @Test
    fun resetAuthDropsALateAnswer() {
        val shell = phone("13812345678")
        shell.pnvs("t1", "getToken")
        shell.bridge.postMessage("""{"channel":"resetAuth","action":"reset"}""")
        // The client's answer is posted to the main looper, so it arrives only in idleMain, after
        // the reset has cleared pending. As a result, no resolve script is ever evaluated.
        idleMain()

        assertFalse(shell.scripts.any { it.contains("__cwypPnvsResolve") })
    }
}
