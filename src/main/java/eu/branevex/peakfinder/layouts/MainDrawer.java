/*
 * Builds the app's navigation drawer from a layout resource and binds its views to the current
 * user session. The constructor inflates the layout and stores each child view in a public field,
 * then calls refreshDrawer. refreshDrawer reads a fresh UserSession, switches the header, counters
 * and manager entry between their logged-in and logged-out states, and rebinds every click
 * handler. Most entries start an activity directly. Account, login, membership, profile and
 * rate-app clicks go to an optional InteractionListener instead. The host can call
 * updateUploadStatus separately to show how well the offline peak data covers the current
 * location.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import eu.branevex.peakfinder.ARActivity;
import eu.branevex.peakfinder.EagleEyeActivity;
import eu.branevex.peakfinder.HikePlannerActivity;
import eu.branevex.peakfinder.LeaderboardActivity;
import eu.branevex.peakfinder.MapActivity;
import eu.branevex.peakfinder.MyFriendsActivity;
import eu.branevex.peakfinder.MyRecordsActivity;
import eu.branevex.peakfinder.MyStatsActivity;
import eu.branevex.peakfinder.MyTrailsActivity;
import eu.branevex.peakfinder.OfflineMapActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.SearchUsersActivity;
import eu.branevex.peakfinder.SettingsActivity;
import eu.branevex.peakfinder.UsersPlansActivity;
import eu.branevex.peakfinder.data.ApiClient;
import eu.branevex.peakfinder.data.EagleEyeSettings;
import eu.branevex.peakfinder.data.UserSession;
import eu.branevex.peakfinder.manager.MainActivity;
import geo.bounds.model.BoundingBox;

import java.util.Calendar;

public class MainDrawer extends FrameLayout {

	/**
	 * Replaced on every refreshDrawer call. The login-gated click handlers ignore it and check the
	 * login state again when clicked.
	 */
	private UserSession session;
	
	/**
	 * Public so the host can reach the drawer's views directly. Every field below is assigned once
	 * in initViews from the inflated layout, so a missing or mistyped id fails there with a null
	 * or a cast error.
	 */
	public FrameLayout loggedUserContainer;
	public TextView nameView;
	public ProfilePictureImageView profilePicture;
	public FrameLayout loginContainer;
	public ImageView loginIcon;
	public LinearLayout manageLayout;
	public LinearLayout eagleEyeLayout;
	public SwitchCompat eagleEyeSwitch;
	public LinearLayout hikePlannerLayout;
	public LinearLayout arLayout;
	public HideableChildrenLinearLayout exploreContainer;
	public LinearLayout mapLayout;
	public LinearLayout searchUsersLayout;
	public LinearLayout usersPlansLayout;
	public HideableChildrenLinearLayout myRecordsContainer;
	public LinearLayout ascentsLayout;
	public TextView ascentsCountView;
	public LinearLayout treksLayout;
	public TextView treksCountView;
	public LinearLayout plansLayout;
	public TextView plansCountView;
	public LinearLayout trailsLayout;
	public TextView trailsCountView;
	public LinearLayout friendsLayout;
	public TextView friendsCountView;
	public TextView friendRequestsCountView;
	public LinearLayout leaderboardLayout;
	public LinearLayout statsLayout;
	public LinearLayout settingsLayout;
	public LinearLayout rateAppLayout;
	public LinearLayout offlinePeaksLayout;
	public TextView offlinePeaksDescriptionView;
	public ImageView offlinePeaksStatusIcon;
	public Button summitMembershipButton;
	public TextView summitActiveView;

    /**
     * Null until the host sets it. Every handler that forwards to it checks for null first, so
     * those clicks do nothing until a listener is set.
     */
    private InteractionListener interactionListener;

	/**
	 * This is the only constructor, the one used when the view is inflated from XML. Views are
	 * bound and the session state is applied before the constructor returns.
	 */
	public MainDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		// Define vars
		Handler uiHandler = new Handler();

		// Define view and add it as child
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating against this FrameLayout without attaching gives the root view FrameLayout
		// layout params from the XML. It is then added explicitly as the single child.
		View view = inflater.inflate(R.layout.main_drawer, this, false);
		addView(view);

		loggedUserContainer = (FrameLayout) view.findViewById(R.id.loggedUserCont);
		profilePicture = (ProfilePictureImageView) view.findViewById(R.id.profilePic);
		nameView = (TextView) view.findViewById(R.id.name);
		summitActiveView = (TextView) view.findViewById(R.id.summitActive);
		loginContainer = (FrameLayout) view.findViewById(R.id.loginCont);
		loginIcon = (ImageView) view.findViewById(R.id.login);
		manageLayout = (LinearLayout) view.findViewById(R.id.manage);
		eagleEyeLayout = (LinearLayout) view.findViewById(R.id.eagleEye);
		eagleEyeSwitch = (SwitchCompat) view.findViewById(R.id.eagleEyeSwitch);
		hikePlannerLayout = (LinearLayout) view.findViewById(R.id.hikePlanner);
		arLayout = (LinearLayout) view.findViewById(R.id.ar);
		exploreContainer = (HideableChildrenLinearLayout) view.findViewById(R.id.exploreCont);
		mapLayout = (LinearLayout) view.findViewById(R.id.map);
		searchUsersLayout = (LinearLayout) view.findViewById(R.id.searchUsers);
		usersPlansLayout = (LinearLayout) view.findViewById(R.id.usersPlans);
		myRecordsContainer = (HideableChildrenLinearLayout) view.findViewById(R.id.myRecordsCont);
		ascentsLayout = (LinearLayout) view.findViewById(R.id.ascents);
		ascentsCountView = (TextView) view.findViewById(R.id.ascentsCnt);
		treksLayout = (LinearLayout) view.findViewById(R.id.treks);
		treksCountView = (TextView) view.findViewById(R.id.treksCnt);
		plansLayout = (LinearLayout) view.findViewById(R.id.plans);
		plansCountView = (TextView) view.findViewById(R.id.plansCnt);
		trailsLayout = (LinearLayout) view.findViewById(R.id.trails);
		trailsCountView = (TextView) view.findViewById(R.id.trailsCnt);
		friendsLayout = (LinearLayout) view.findViewById(R.id.friends);
		friendsCountView = (TextView) view.findViewById(R.id.friendsCnt);
        friendRequestsCountView = (TextView) view.findViewById(R.id.friendRequestsCnt);
		leaderboardLayout = (LinearLayout) view.findViewById(R.id.leaderboard);
		statsLayout = (LinearLayout) view.findViewById(R.id.stats);
		settingsLayout = (LinearLayout) view.findViewById(R.id.settings);
		rateAppLayout = (LinearLayout) view.findViewById(R.id.rateApp);
		offlinePeaksLayout = (LinearLayout) view.findViewById(R.id.offlinePeaks);
		offlinePeaksDescriptionView = (TextView) view.findViewById(R.id.offlinePeaksDescription);
		offlinePeaksStatusIcon = (ImageView) view.findViewById(R.id.offlinePeaksStatus);
		summitMembershipButton = (Button) view.findViewById(R.id.summitMembership);

        // Refresh drawer
		refreshDrawer();
	}

	/**
	 * Can be called again after the login state changes. Each setOnClickListener call replaces the
	 * earlier handler, so repeated calls do not stack handlers. The session is read again at the
	 * start, so every branch below reflects the state at the moment of the call.
	 */
	public void refreshDrawer() {
		// Get session
		session = new UserSession(getContext());

		// Set listeners to hide children container expansion when another one is expanded
		exploreContainer.setOnChildrenVisibilityChangeListener(new HideableChildrenLinearLayout.VisibilityChangeListener() {
			@Override
			public void onVisibilityChanged(boolean show) {
				// Works as an accordion: expanding either section collapses the other. Collapsing
				// a section does nothing to its sibling, so both can be closed at once.
				if (show) {
					myRecordsContainer.setExpanded(false);
				}
			}
		});
		myRecordsContainer.setOnChildrenVisibilityChangeListener(new HideableChildrenLinearLayout.VisibilityChangeListener() {
			@Override
			public void onVisibilityChanged(boolean show) {
				if (show) {
					exploreContainer.setExpanded(false);
				}
			}
		});

		// Refresh views
		if (session.isLoggedIn()) {
			// Refresh profile picture
			profilePicture.setTag(session.userId);
			// Tagged with the user id on the line above. In the logged-out branch the tag and this
			// handler are both cleared.
			profilePicture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (interactionListener != null) {
						interactionListener.onProfilePictureClicked();
					}
				}
			});

            // Refresh summit active status
			if (session.hasActiveSummit()) {
				// Uses GONE rather than INVISIBLE, so the header closes up when the badge is
				// hidden.
				summitActiveView.setVisibility(View.VISIBLE);
			} else {
				summitActiveView.setVisibility(View.GONE);
			}

			// Refresh profile picture
			profilePicture.getLayoutParams();
			// When the session has no bitmap, the picture view keeps whatever image it already
			// shows. Only the logged-out branch clears it.
			Bitmap bitmap = session.photo.bitmap;
            if (bitmap != null)
                profilePicture.setImageBitmap(bitmap);

			// Refresh user name
			nameView.setText(session.firstName + " " + session.lastName);
			// Tapping the name area here reports onUserNameClicked. In the logged-out branch the
			// same tap reports onLoginRequested instead.
			loggedUserContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onUserNameClicked();
                    }
				}
			});

			// Refresh login/logout button
			loginContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onAccountClicked();
                    }
				}
			});
			// The same container shows a logout icon when logged in and a login icon when logged
			// out. Its click goes to onAccountClicked or to onLoginRequested.
			loginIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.logout_ico));

			// Refresh manage button
			if (session.hasPermission("manager.general")) {
				manageLayout.setVisibility(View.VISIBLE);
				// The entry is shown only with the "manager.general" permission.
				manageLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Login and permission are read again at click time. This catches a
						// session that changed after the last refresh, when the entry would still
						// be visible.
						UserSession session = new UserSession(getContext());
						if (session.isLoggedIn() && session.hasPermission("manager.general")) {
							Intent intent = new Intent(getContext(),
									MainActivity.class);
							getContext().startActivity(intent);
						} else {
							Toast.makeText(
									getContext(),
									getContext().getString(
											R.string.Access_denied),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				manageLayout.setVisibility(View.GONE);
				// The handler is removed as well as the view hidden, so a stale manager handler
				// cannot survive a later refresh.
				manageLayout.setOnClickListener(null);
			}

			// Refresh counters
			ascentsCountView.setVisibility(View.VISIBLE);
			// Counter views are visible only while logged in. This code changes only their
			// visibility; their text is not set here.
			treksCountView.setVisibility(View.VISIBLE);
			plansCountView.setVisibility(View.VISIBLE);
			trailsCountView.setVisibility(View.VISIBLE);
			friendsCountView.setVisibility(View.VISIBLE);
            friendRequestsCountView.setVisibility(View.VISIBLE);
		} else {
			// Refresh profile picture
			profilePicture.setTag(null);
			// The logged-out branch undoes each change the logged-in branch makes: tag, click
			// handler, badge, picture, name, icon, manager entry and counters.
			profilePicture.setOnClickListener(null);

			// Refresh summit active status
			summitActiveView.setVisibility(View.GONE);

			// Refresh profile picture
			profilePicture.clearPicture();

			// Refresh user name
			nameView.setText(getContext().getString(R.string.not_logged));
			loggedUserContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onLoginRequested();
                    }
				}
			});

            // Refresh login/logout button
			loginContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onLoginRequested();
                    }
				}
			});
			loginIcon.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.login_ico));

            // Refresh manage button
			manageLayout.setVisibility(View.GONE);
			// Hidden and unbound, the same as a logged-in user without the manager permission.
			manageLayout.setOnClickListener(null);

			// Refresh counters
			ascentsCountView.setVisibility(View.GONE);
			treksCountView.setVisibility(View.GONE);
			plansCountView.setVisibility(View.GONE);
			trailsCountView.setVisibility(View.GONE);
			friendsCountView.setVisibility(View.GONE);
            friendRequestsCountView.setVisibility(View.GONE);
		}

		// Refresh summit button
		summitMembershipButton.setOnClickListener(new OnClickListener() {
			// Bound in both login states. Any login handling for membership is left to the
			// listener.
			public void onClick(View v) {
				if (interactionListener != null) {
					interactionListener.onMembershipClicked();
				}
			}
		});

		// Refresh  buttons click listener
		eagleEyeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This gate, like the others below, calls UserSession.isUserLoggedIn at click time
				// instead of using the cached session field.
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), EagleEyeActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
		// The switch never keeps its own toggle. Each path below flips it back at once, and the
		// checked state changes only by being forced off when logged out or by the server's
		// answer.
		eagleEyeSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EagleEyeSettings.EagleEyeZones zones = new EagleEyeSettings.EagleEyeZones(getContext());
				// By the time this click handler runs the switch has already toggled itself, so
				// set holds the state the user asked for.
				boolean set = eagleEyeSwitch.isChecked();
				// Turning the feature on with no primary or secondary zones is refused. Turning it
				// off skips this check even when no zones exist.
				if (set && zones.primaryZones.size() == 0 && zones.secondaryZones.size() == 0) {
					// Restores the switch to its state before the tap. The OK button then offers
					// to open the zone editor.
					eagleEyeSwitch.setChecked(!eagleEyeSwitch.isChecked());
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.Info);
					builder.setMessage(R.string.Define_eagle_eye_zone_popup_text);

					// Positive option
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getContext(), EagleEyeActivity.class);
							getContext().startActivity(intent);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// Reverts the tap before any request is made, so the switch shows the
					// confirmed state while the request is pending.
					eagleEyeSwitch.setChecked(!eagleEyeSwitch.isChecked());
					if (!UserSession.isUserLoggedIn(getContext())) {
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
						// When logged out, the switch is forced off whatever it showed before.
						eagleEyeSwitch.setChecked(false);
					} else {
						// Sends the requested state. The switch is updated only from the result,
						// so a failed request leaves it as it was.
						ApiClient.setEagleEye(getContext(), set, new ApiClient.Request.LoadCallback<Boolean>(){
                            @Override
                            public Context getCallbackContext(ApiClient.Request.ApiError error) {
                                return getContext();
                            }

                            @Override
                            public void onLoaded(Boolean data, ApiClient.Request.ApiError error) {
                                // The switch follows the Boolean returned in the callback, not the
                                // value in set.
                                eagleEyeSwitch.setChecked(data);
                            }
                        }).execute();
					}
				}
			}
		});
		hikePlannerLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), HikePlannerActivity.class);
				getContext().startActivity(intent);
			}
		});
		arLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ARActivity.class);
				getContext().startActivity(intent);
			}
		});
		mapLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), MapActivity.class);
				getContext().startActivity(intent);
			}
		});
        searchUsersLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchUsersActivity.class);
                getContext().startActivity(intent);
            }
        });
		usersPlansLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), UsersPlansActivity.class);
				getContext().startActivity(intent);
			}
		});
		ascentsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyRecordsActivity.class);
					// MyRecordsActivity is shared by ascents, treks and plans. The "type" extra,
					// here "ascents", selects which list it shows.
					intent.putExtra("type", "ascents");
					getContext().startActivity(intent);
				}
			}
		});
		treksLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyRecordsActivity.class);
					intent.putExtra("type", "treks");
					getContext().startActivity(intent);
				}
			}
		});
		plansLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyRecordsActivity.class);
					intent.putExtra("type", "plans");
					getContext().startActivity(intent);
				}
			}
		});
		trailsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyTrailsActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
		friendsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyFriendsActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
		leaderboardLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), LeaderboardActivity.class);
				getContext().startActivity(intent);
			}
		});
		statsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!UserSession.isUserLoggedIn(getContext())) {
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), MyStatsActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
		offlinePeaksLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						OfflineMapActivity.class);
				// Unlike the other entries, this intent adds FLAG_ACTIVITY_NEW_TASK, so the
				// activity can start even when the drawer's context is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
		settingsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SettingsActivity.class);
				getContext().startActivity(intent);
			}
		});
		rateAppLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Rating the app is left entirely to the listener. Without one, the tap does
				// nothing.
				if (interactionListener != null) {
					interactionListener.onRateAppClicked();
				}
			}
		});
	}

	/**
	 * Updates only the offline-peaks status icon and its text. The host must call it again
	 * whenever any of the inputs change.
	 */
	public void updateUploadStatus(Calendar lastUpdate, BoundingBox dbBounds, int dbRevision,
								   int drawableTilesLoaded, Location location) {
		double coverage = 0;
		// Coverage is computed only when some data is present (a nonzero revision or any loaded
		// tiles) and both bounds and location are known. Otherwise it stays 0.
		if ((dbRevision != 0 || drawableTilesLoaded != 0) && dbBounds != null && location != null) {
			coverage = dbBounds.getDistanceFromCenterRatio(location.getLatitude(), location.getLongitude());
		}
        // Three icons are used. The "no file" icon shows when there is no data, no bounds or no
        // location. Otherwise coverage at or below 0.5 shows the uploaded icon, and anything above
        // shows the warning icon.
        offlinePeaksStatusIcon.setImageDrawable(getResources().getDrawable((dbRevision == 0 && drawableTilesLoaded == 0)
																			|| dbBounds == null || location == null ? R.drawable.no_file_uploaded_ico :
																			(coverage <= 0.5 ? R.drawable.file_uploaded_ico : R.drawable.file_upload_warning_ico)));
		// Describe the last update time and the distance from the center of the stored area
		if (lastUpdate != null) {
			// Formats the last update relative to now, with minutes as the smallest unit.
			String textValue = String.valueOf(DateUtils.getRelativeTimeSpanString(
				lastUpdate.getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
			if (dbBounds != null && location != null) {
				// Unlike the icon, the text recomputes coverage whenever bounds and location
				// exist, even when both revision and tile count are zero.
				coverage = dbBounds.getDistanceFromCenterRatio(location.getLatitude(), location.getLongitude());
			}
			// Converts to a percentage with one decimal place. For example, 0.4567 × 1000 = 456.7,
			// which rounds to 457, and 457 / 10 gives 45.7.
			double percent = Math.round(coverage * 1000) / 10D;
			// A percentage above 100, for example from a coverage of 1.2, is shown as ">100%". The
			// localized "from center" label follows the value either way.
			textValue += ", " + (percent > 100 ? ">100%" : + percent + "%") + " " + getContext().getString(R.string.from_center);
			offlinePeaksDescriptionView.setText(textValue);
		}
		else {
			// With no last-update time, the description is blank even if bounds and location are
			// known.
			offlinePeaksDescriptionView.setText("");
		}
	}

    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

    /**
     * Replaces any earlier listener. Passing null turns off every click that forwards to the
     * listener.
     */
    public void setInteractionListener(InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

	public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    /**
     * Callbacks for drawer actions that the host handles itself. Logged-out name and login taps
     * call onLoginRequested. Logged-in taps call onAccountClicked, onUserNameClicked or
     * onProfilePictureClicked. Membership and rate-app taps call their own callbacks in either
     * state.
     */
    public interface InteractionListener {
        void onAccountClicked();
        void onRateAppClicked();
        void onLoginRequested();
        void onMembershipClicked();
        void onUserNameClicked();
        void onProfilePictureClicked();
    }
}
