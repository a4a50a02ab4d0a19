/*
 * Drives the account screen: login, registration, logout and password change. Each action checks
 * its input on the UI thread, then calls the SyncClient on a new thread and posts the result back
 * with runOnUiThread, because views may only be touched on the UI thread. Every result path calls
 * setBusy to re-enable the buttons, and most also call refreshAccountUi to redraw the screen for
 * the current login state. After a successful login or registration, startSyncAfterLogin runs a
 * first sync and then starts periodic sync; logout stops periodic sync. The client comes from the
 * SyncManager built in onCreate.
 */
package alarm.stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 登录/注册界面：与账户相关的交互（登录、注册、改密码）在此窗口完成，
 * 登录或注册成功后自动触发一次同步并开启定时同步。
 */
public class SyncLoginActivity extends Activity {
	private EditText editPhone, editPassword;
	private Button btnLogin, btnRegister;
	private TextView textStatus, textAccountInfo, btnChangePwd;
	/**
	 * Obtained from syncManager in onCreate; every account call and every login-state check goes
	 * through it.
	 */
	private SyncClient client;
	private SyncManager syncManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_login);

		// Must be built before anything reads client, since refreshAccountUi and all click
		// handlers depend on it.
		syncManager = new SyncManager(this);
		client = syncManager.getClient();

		editPhone = (EditText) findViewById(R.id.sync_edit_phone);
		editPassword = (EditText) findViewById(R.id.sync_edit_password);
		btnLogin = (Button) findViewById(R.id.sync_btn_login);
		btnRegister = (Button) findViewById(R.id.sync_btn_register);
		btnChangePwd = (TextView) findViewById(R.id.sync_btn_change_pwd);
		textStatus = (TextView) findViewById(R.id.sync_text_status);
		textAccountInfo = (TextView) findViewById(R.id.sync_text_account);
		// Lets long status text, such as a sync error message, scroll inside the status view.
		textStatus.setMovementMethod(new ScrollingMovementMethod());

		// Sets labels and visibility from the stored login state before any listener can fire.
		refreshAccountUi();

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已登录时按下按钮 = 退出登录
				if (client.isLoggedIn()) {
					doLogout();
				} else {
					doLogin();
				}
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});

		btnChangePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doChangePassword();
			}
		});
	}

	/**
	 * Unlike the other actions, this runs directly on the UI thread. Stopping periodic sync here
	 * means no scheduled sync keeps running after logout, and RESULT_OK is returned to whichever
	 * activity started this one.
	 */
	private void doLogout() {
		client.logout();
		syncManager.stopPeriodicSync();
		Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
		refreshAccountUi();
		setBusy(false, "已退出登录");
		setResult(RESULT_OK);
	}

	/** 按登录状态刷新账户区与按钮文案（登录后变"退出登录"，账户信息展示手机号） */
	private void refreshAccountUi() {
		if (client.isLoggedIn()) {
			textAccountInfo.setText("当前账号："
					+ client.getPhone()
					+ "\n已开启多端同步");
			editPhone.setHint("请输入手机号");
			editPassword.setHint("请输入密码");
			btnLogin.setText("退出登录");
			// Button colors swap with the login state: a light background with red text while
			// logged in, green with white text while logged out.
			btnLogin.setBackgroundColor(0xFFFAFAFA);
			btnLogin.setTextColor(0xFFD32F2F);
			btnChangePwd.setVisibility(View.VISIBLE);
		} else {
			textAccountInfo.setText("未登录\n登录后股票列表与报警配置将在多端同步");
			editPhone.setHint("请输入手机号");
			editPassword.setHint("请输入密码");
			btnLogin.setText("登录");
			btnLogin.setBackgroundColor(0xFF4CAF50);
			btnLogin.setTextColor(0xFFFFFFFF);
			// GONE hides the change-password link and frees its space, so it appears only while
			// logged in.
			btnChangePwd.setVisibility(View.GONE);
		}
	}

	private void doLogin() {
		final String phone = editPhone.getText().toString().trim();
		final String pwd = editPassword.getText().toString();
		// Only the length is checked, not the digits, so any 11 characters remaining after trim
		// pass.
		if (phone.length() != 11) {
			Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (pwd.length() == 0) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disables both buttons so a second tap cannot start a parallel request. Both the success
		// path and the failure path call setBusy(false, ...) to re-enable them.
		setBusy(true, "登录中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					client.login(phone, pwd);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBusy(false, "登录成功");
							refreshAccountUi();
							Toast.makeText(SyncLoginActivity.this, "登录成功",
									Toast.LENGTH_SHORT).show();
							// 登录成功后自动同步一次
							startSyncAfterLogin();
						}
					});
				} catch (final Exception e) {
					// If getMessage() is null, string concatenation puts the text "null" into the
					// log and the toast.
					Log.w("SyncLogin", "登录失败: " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty status makes setBusy keep the earlier progress text in the
							// status view.
							setBusy(false, "");
							Toast.makeText(SyncLoginActivity.this, "登录失败：" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/** 在后台线程同步一次并开启定时同步，结果显示在状态栏 */
	private void startSyncAfterLogin() {
		// Periodic sync starts only if syncOnLogin returns without throwing. A failed first sync
		// leaves periodic sync off and shows the error in the status view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					syncManager.syncOnLogin();
					syncManager.startPeriodicSync();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textStatus.setText("✅ 同步成功，股票与报警配置已更新");
						}
					});
				} catch (final Exception e) {
					Log.w("SyncLogin", "同步失败: " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textStatus.setText("⚠️ 同步失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Only the phone field is read here; the password field is ignored. After success,
	 * refreshAccountUi shows whatever login state register left on the client.
	 */
	private void doRegister() {
		final String phone = editPhone.getText().toString().trim();
		if (phone.length() != 11) {
			Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		setBusy(true, "注册中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					client.register(phone);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBusy(false, "");
							refreshAccountUi();
							Toast.makeText(SyncLoginActivity.this,
									"注册成功，初始密码 123456", Toast.LENGTH_LONG).show();
							// 注册成功后触发一次同步
							startSyncAfterLogin();
						}
					});
				} catch (final Exception e) {
					Log.w("SyncLogin", "注册失败: " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBusy(false, "");
							Toast.makeText(SyncLoginActivity.this, "注册失败：" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/** 改密码：在已登录状态下，弹窗收集当前密码后与新密码一起调用 changePassword */
	private void doChangePassword() {
		// The new password is read from the main password field and must be at least 6 characters,
		// e.g. "12345" is rejected. The current password is asked for afterwards in a dialog.
		if (!client.isLoggedIn()) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		final String pwd = editPassword.getText().toString();
		if (pwd.length() < 6) {
			Toast.makeText(this, "请输入新密码（至少6位）", Toast.LENGTH_SHORT).show();
			return;
		}
		setBusy(true, "修改中...");
		// This thread only returns to the UI thread to clear the busy state and open the dialog;
		// the server call is made later, in promptOldPassword.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 弹窗让用户输入当前密码
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBusy(false, "");
							promptOldPassword(pwd);
						}
					});
				} catch (Exception e) {
					Log.w("SyncLogin", "change pwd error", e);
				}
			}
		}).start();
	}

	/**
	 * Shows a dialog with a single text field. Cancel closes it with no further action; confirm
	 * sets the busy state and calls changePassword on a new thread.
	 */
	private void promptOldPassword(final String newPwd) {
		final EditText input = new EditText(this);
		input.setHint("请输入当前密码");
		new AlertDialog.Builder(this)
				.setTitle("修改密码")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The old password is not checked locally, so an empty entry is sent as it
						// is.
						final String oldPwd = input.getText().toString();
						setBusy(true, "修改中...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									client.changePassword(oldPwd, newPwd);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setBusy(false, "");
											// Redraws the screen from the client's login state as
											// it stands after the change.
											refreshAccountUi();
											Toast.makeText(SyncLoginActivity.this,
													"修改成功，请用新密码重新登录",
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (final Exception e) {
									Log.w("SyncLogin", "改密失败: " + e.getMessage());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setBusy(false, "");
											Toast.makeText(SyncLoginActivity.this,
													"修改失败：" + e.getMessage(),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}).start();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Only the login and register buttons are toggled, so the change-password link stays clickable
	 * while busy. A null or empty status leaves textStatus unchanged.
	 */
	private void setBusy(boolean busy, String status) {
		btnLogin.setEnabled(!busy);
		btnRegister.setEnabled(!busy);
		if (status != null && status.length() > 0) textStatus.setText(status);
	}
}
