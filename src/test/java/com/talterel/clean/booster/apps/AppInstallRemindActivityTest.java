/*
 * Robolectric tests of the screen that scans an installed app's requested permissions and
 * services. The first test registers permission groups and permissions in the shadow package
 * manager and installs a package requesting them. It then opens the screen, presses scan and waits
 * for the results layout before reading the counts and the grouped list. The second opens the
 * screen for a package that was never installed.
 */
package com.talterel.clean.booster.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.AppInstallRemindActivity;
import com.talterel.clean.booster.model.CategoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppInstallRemindActivityTest {

	/**
	 * The label is the name's last segment in lower case: "com.example.perm.INTERNET" gets
	 * "internet".
	 */
	private static void permission(ShadowPackageManager pm, String name, String group, int protectionLevel) {
		PermissionInfo info = new PermissionInfo();
		info.name = name;
		info.group = group;
		info.protectionLevel = protectionLevel;
		info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		pm.addPermissionInfo(info);
	}

	/**
	 * The fixed label is what the screen is expected to show as the group name.
	 */
	private static void group(ShadowPackageManager pm, String name, String label) {
		PermissionGroupInfo info = new PermissionGroupInfo();
		info.name = name;
		info.nonLocalizedLabel = label;
		pm.addPermissionGroupInfo(info);
	}

	@Test
	public void scansPermissionsAndServicesDangerousGroupsFirst() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		group(pm, "com.example.group.NET", "Network");
		group(pm, "com.example.group.CAMERA", "Camera");
		permission(pm, "com.example.perm.INTERNET", "com.example.group.NET", PermissionInfo.PROTECTION_NORMAL);
		permission(pm, "com.example.perm.VPN", "com.example.group.NET", PermissionInfo.PROTECTION_SIGNATURE);
		// a flag bit above the base level does not hide a dangerous permission
		permission(pm, "com.example.perm.CAMERA", "com.example.group.CAMERA",
				PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT);
		PackageInfo info = Apps.install(app, "com.example.cam", "Cam", 1, 1);
		// Four requests: one normal, one signature, one dangerous with an extra flag bit, and one
		// with no registered permission info.
		info.requestedPermissions = new String[] {"com.example.perm.INTERNET", "com.example.perm.VPN",
				"com.example.perm.CAMERA", "com.example.perm.UNDECLARED"};
		ServiceInfo service = new ServiceInfo();
		service.name = "com.example.cam.sync.SyncService";
		service.packageName = "com.example.cam";
		service.processName = "com.example.cam:sync";
		service.applicationInfo = info.applicationInfo;
		// One service running in its own process, which the screen counts as 1.
		info.services = new ServiceInfo[] {service};
		pm.installPackage(info);

		Intent intent = new Intent(app, AppInstallRemindActivity.class).putExtra("packageName", "com.example.cam")
				.putExtra("appName", "Cam");
		Activity activity = Robolectric.buildActivity(AppInstallRemindActivity.class, intent).setup().get();
		assertEquals("Cam", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
		activity.findViewById(R.id.btn_scan).performClick();
		// The results appear some time after the click, so the test polls until the results layout
		// is visible.
		Apps.await(() -> activity.findViewById(R.id.ll_result_layout).getVisibility() == View.VISIBLE);

		// All four requested permissions count, the undeclared one included.
		assertEquals("4", ((TextView) activity.findViewById(R.id.tv_permission_count)).getText().toString());
		assertEquals("1", ((TextView) activity.findViewById(R.id.tv_service_count)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_service_layout).getVisibility());
		ExpandableListView permissions = activity.findViewById(R.id.lv_permission);
		ExpandableListAdapter groups = permissions.getExpandableListAdapter();
		// Camera comes first because it holds the dangerous permission, then Network, then the
		// unknown group holding the undeclared permission.
		assertEquals(3, groups.getGroupCount());
		CategoryInfo camera = (CategoryInfo) groups.getGroup(0);
		CategoryInfo network = (CategoryInfo) groups.getGroup(1);
		CategoryInfo unknown = (CategoryInfo) groups.getGroup(2);
		assertEquals("Camera", camera.name);
		assertTrue(camera.children.get(0).flagged);
		assertEquals("Network", network.name);
		// The normal and the signature permission both stay unflagged.
		assertFalse(network.children.get(0).flagged);
		assertFalse(network.children.get(1).flagged);
		assertEquals(app.getString(R.string.pms_grouping_unknown), unknown.name);
		assertEquals("com.example.perm.UNDECLARED", unknown.children.get(0).permissionName);
		assertTrue(permissions.isGroupExpanded(0));
	}

	@Test
	public void anAppGoneBeforeTheScreenOpensClosesIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInstallRemindActivity.class)
				.putExtra("packageName", "com.example.gone").putExtra("appName", "Gone");
		// An app that is not installed makes the screen finish already during setup.
		assertTrue(Robolectric.buildActivity(AppInstallRemindActivity.class, intent).setup().get().isFinishing());
	}
}
