/*
 * Builds the app's side drawer as a FrameLayout around an inflated MainDrawerBinding and wires its
 * entries. setLoggedUser is where click handlers and the logged-in or logged-out look are applied:
 * init calls it once with a LoggedUser built with no arguments, and the host can call it again
 * after login or logout to rebind. Account actions such as login, logout and opening profiles go
 * to an InteractionListener that is read at click time, while most navigation entries start
 * activities directly from the view's context. updateStatus is called separately to refresh the
 * offline-data indicator, and the count getters let the host fill in the numbers next to the
 * record entries.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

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
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.binding.MainDrawerBinding;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.SetEagleEyeRequest;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;
import app.model.GeoBounds;

import java.util.Calendar;

public class MainDrawer extends FrameLayout {
    /**
     * Created once in init; every handler and getter reaches the child views through it, so it
     * must exist before setLoggedUser runs.
     */
    private MainDrawerBinding binding;
    /**
     * May stay null; each handler that uses it checks for null and reads the field at click time,
     * so the host can set it before or after setLoggedUser.
     */
    private InteractionListener interactionListener;
    /**
     * Last user passed to setLoggedUser; the click handlers re-check login state through the
     * context instead of reading this field.
     */
    private LoggedUser loggedUser;

    public MainDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The no-argument LoggedUser decides the drawer's first look, because init applies it
        // through setLoggedUser until the host passes another user.
        this.loggedUser = new LoggedUser();
        this.init();
    }

    private void init() {
        // Inflated with no parent, so the root's XML layout params are not applied; addView then
        // gives it default FrameLayout params.
        binding = MainDrawerBinding.inflate(LayoutInflater.from(getContext()));
        addView(binding.getRoot());
        // Must follow inflation because it reads and wires the binding's views.
        setLoggedUser(loggedUser);
    }

    /**
     * Refreshes the offline-data indicator; the icon reflects where the position lies relative to
     * the stored area, and the text shows how long ago the offline peaks were created plus that
     * same distance as a percentage.
     */
    public void updateStatus(Calendar offlinePeakCreated, GeoBounds geoBounds, int offlinePeaksCount, int offlineGroupCount, Location currentPosition) {
        int icoRes;
        // Status is OK while the current position is within half of the offline area's extent from its center
        if (offlinePeaksCount == 0 && offlineGroupCount == 0 || geoBounds == null || currentPosition == null) {
            icoRes = R.drawable.ic_status_circle_status_none;
        } else {
            double rd = geoBounds.relativeDistance(currentPosition.getLatitude(), currentPosition.getLongitude());
            // Example: rd 0.5 gives the ok icon, rd 0.51 the warning icon.
            if (rd<=0.5) {
                icoRes = R.drawable.ic_status_circle_status_ok;
            } else {
                icoRes = R.drawable.ic_status_circle_status_warn;
            }
        }
        binding.offlinePeaksStatus.setImageDrawable(getResources().getDrawable(icoRes));

        String desc;
        // The text depends only on the creation time, not on the counts, so it can show while the
        // icon is in the none state.
        if (offlinePeakCreated != null) {
            // MINUTE_IN_MILLIS sets the resolution, so the span is given in minutes or larger
            // units, never seconds.
            desc = String.valueOf(DateUtils.getRelativeTimeSpanString(offlinePeakCreated.getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

            // Stays 0 when bounds or position is missing, which prints as 0.0%.
            double rd = 0;

            if (geoBounds != null && currentPosition != null) {
                rd = geoBounds.relativeDistance(currentPosition.getLatitude(), currentPosition.getLongitude());
            }

            // Turns the ratio into a percentage with one decimal: rd 0.4567 gives round(456.7) =
            // 457, divided by 10 is 45.7.
            rd = ((double)(Math.round(rd*1000)))/10;

            // Values above 100 print as ">100"; for example rd 1.234 becomes 123.4 and shows
            // ">100%".
            desc += ", " + (rd>100?">100" : rd) + "%";
            desc += " " + getContext().getString(R.string.from_center);
            binding.offlinePeaksDescription.setText(desc);
        } else {
            binding.offlinePeaksDescription.setText("");
        }
    }

    /**
     * Exposed so the host can fill in the count; setLoggedUser hides this view and the other count
     * views while the user has no id.
     */
    public TextView getAscentsCountTextView() {
        return binding.ascentsCnt;
    }

    /**
     * The host can set the switch's state; its click handler is installed in setLoggedUser.
     */
    public SwitchCompat getEagleEyeSwitch() {
        return binding.eagleEyeSwitch;
    }

    public TextView getFriendRequestsCountTextView() {
        return binding.friendRequestsCnt;
    }

    public TextView getFriendsCountTextView() {
        return binding.friendsCnt;
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public TextView getPlansCountTextView() {
        return binding.plansCnt;
    }

    public TextView getTrailsCountTextView() {
        return binding.trailsCnt;
    }

    public TextView getTreksCountTextView() {
        return binding.treksCnt;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setInteractionListener(InteractionListener InteractionListener) {
        this.interactionListener = InteractionListener;
    }

    /**
     * Each call replaces the previous listeners, because setOnClickListener keeps one listener per
     * view, so repeated calls do not stack handlers.
     */
    public void setLoggedUser(final LoggedUser loggedUser) {
        this.loggedUser = loggedUser;

        // Expanding one section collapses the other
        binding.exploreCont.setOnChildrenVisibilityChangeListener(new HideableChildrenLinearLayout.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Only an expansion collapses the other section; a change reported as false does
                // nothing, so the two listeners do not keep triggering each other.
                if (visible) {
                    binding.myRecordsCont.setSecondChildVisible(false);
                }
            }
        });
        binding.myRecordsCont.setOnChildrenVisibilityChangeListener(new HideableChildrenLinearLayout.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    binding.exploreCont.setSecondChildVisible(false);
                }
            }
        });

        // Logged-in branch; the else branch resets each view set here (tag, picture, name,
        // containers, login icon, manage entry and counts), so a view added to one branch needs a
        // counterpart in the other.
        if (loggedUser.hasUserId()) {
            // The user id is kept as the picture's tag; the logged-out branch clears it to null.
            binding.profilePic.setTag(loggedUser.userId);
            binding.profilePic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (interactionListener != null)
                        interactionListener.openUserProfile();
                }
            });
            if (loggedUser.isSummitActive()) {
                binding.summitActive.setVisibility(View.VISIBLE);
            } else {
                binding.summitActive.setVisibility(View.GONE);
            }


            binding.profilePic.setUserBitmap(loggedUser.userId, loggedUser.profilePicture);
            binding.name.setText(loggedUser.getFullName());
            // Tapping the header row calls openProfile, while tapping the picture itself calls
            // openUserProfile.
            binding.loggedUserCont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.openProfile();
                    }
                }
            });

            // The same container changes meaning with login state, logout here and login in the
            // other branch, and its icon is swapped to match.
            binding.loginCont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.logout();
                    }
                }
            });
            binding.login.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.logout_ico, null));
            // The manage entry is shown only for the "manager.general" admin scope, and its click
            // checks that scope again.
            if (loggedUser.hasAdminScope("manager.general")) {
                binding.manage.setVisibility(View.VISIBLE);
                binding.manage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-reads the user from the context at click time, so if the stored
                        // session has lost its id or this scope, the click only shows an
                        // access-denied toast instead of opening the manager screen.
                        LoggedUser currentUser = new LoggedUser(getContext());
                        if (currentUser.hasUserId() && currentUser.hasAdminScope("manager.general")) {
                            Intent intent = new Intent(getContext(), eu.branevex.peakfinder.manager.MainActivity.class);
                            getContext().startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.Access_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                binding.manage.setVisibility(View.GONE);
                binding.manage.setOnClickListener(null);
            }

            binding.ascentsCnt.setVisibility(View.VISIBLE);
            binding.treksCnt.setVisibility(View.VISIBLE);
            binding.plansCnt.setVisibility(View.VISIBLE);
            binding.trailsCnt.setVisibility(View.VISIBLE);

            binding.friendsCnt.setVisibility(View.VISIBLE);
            binding.friendRequestsCnt.setVisibility(View.VISIBLE);

        } else {

            binding.profilePic.setTag(null);
            binding.profilePic.setOnClickListener(null);
            binding.summitActive.setVisibility(View.GONE);

            binding.profilePic.resetPicture();
            binding.name.setText(getContext().getString(R.string.Not_logged));
            // While logged out, both the header row and the login container lead to login.
            binding.loggedUserCont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (interactionListener != null)
                        interactionListener.login();
                }
            });

            binding.loginCont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (interactionListener != null)
                        interactionListener.login();
                }
            });
            binding.login.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_ico, null));
            binding.manage.setVisibility(View.GONE);
            binding.manage.setOnClickListener(null);

            binding.ascentsCnt.setVisibility(View.GONE);
            binding.treksCnt.setVisibility(View.GONE);
            binding.plansCnt.setVisibility(View.GONE);
            binding.trailsCnt.setVisibility(View.GONE);

            binding.friendsCnt.setVisibility(View.GONE);
            binding.friendRequestsCnt.setVisibility(View.GONE);

        }

        // The membership entry opens feedback through the listener.
        binding.summitMembership.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (interactionListener != null)
                    interactionListener.openFeedback();
            }
        });


        binding.eagleEye.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Login is checked against the context at click time, not against the user last
                // passed to setLoggedUser.
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }

                getContext().startActivity(new Intent(getContext(), EagleEyeActivity.class));
            }
        });

        binding.eagleEyeSwitch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    // The click has already toggled the switch, so it is forced back off when
                    // nobody is logged in.
                    binding.eagleEyeSwitch.setChecked(false);
                    return;
                }
                OfflineContent.EagleEyeZones zones = new OfflineContent.EagleEyeZones(getContext());
                // With no include and no exclude zones the switch is forced off and the user is
                // offered to define zones. Otherwise the state the click gave the switch is stored
                // on the server, and the switch then shows the stored state.
                if (zones.excludeZones.size() == 0 && zones.includeZones.size() == 0) {
                    binding.eagleEyeSwitch.setChecked(false);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(R.string.Info)
                            .setMessage(R.string.Please_define_at_least_one_include_or_exclude_zone_for_Eagle_eye_to_update_your_location)
                            .setPositiveButton(R.string.Define_zones, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getContext().startActivity(EagleEyeActivity.createZonesIntent(getContext()));
                                }
                            })
                            .setNegativeButton(R.string.to_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).create().show();
                } else {
                    ExecutorWrapper.getInstance().submitWithResult(new SetEagleEyeRequest(getContext(), binding.eagleEyeSwitch.isChecked(), new BaseRequest.Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean enabled, Response response) {
                            // The switch takes the value from the request's result; for example, a
                            // switch turned on whose result is false ends up off.
                            binding.eagleEyeSwitch.setChecked(enabled);
                        }

                        @Override
                        public Context getErrorContext(Response response) {
                            // On error the switch is flipped back, undoing the toggle made by the
                            // click, so a user who turned it on sees it off again; the view's
                            // context is returned for reporting the error.
                            binding.eagleEyeSwitch.setChecked(!binding.eagleEyeSwitch.isChecked());
                            return getContext();
                        }
                    }));
                }
            }
        });


        binding.hikePlanner.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(HikePlannerActivity.newIntent(getContext(), false));
            }
        });

        binding.ar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ARActivity.class));
            }
        });

        binding.map.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), MapActivity.class));
            }
        });

        binding.searchUsers.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), SearchUsersActivity.class));
            }
        });

        binding.usersPlans.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), UsersPlansActivity.class));
            }
        });
        // Ascents, treks and plans share MyRecordsActivity and differ only in the "type" extra;
        // each is gated on login like the other personal entries.
        binding.ascents.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getContext(), MyRecordsActivity.class);

                intent.putExtra("type", "ascents");
                getContext().startActivity(intent);
            }
        });
        binding.treks.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getContext(), MyRecordsActivity.class);

                intent.putExtra("type", "treks");
                getContext().startActivity(intent);
            }
        });
        binding.plans.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getContext(), MyRecordsActivity.class);

                intent.putExtra("type", "plans");
                getContext().startActivity(intent);
            }
        });
        binding.trails.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Trails open their own activity and pass no type extra.
                Intent intent = new Intent(getContext(), MyTrailsActivity.class);
                getContext().startActivity(intent);
            }
        });
        binding.friends.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                getContext().startActivity(new Intent(getContext(), MyFriendsActivity.class));
            }
        });
        // Like the hike planner, AR, map, user search, users' plans and settings entries, the
        // leaderboard opens without a login check.
        binding.leaderboard.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), LeaderboardActivity.class));
            }
        });
        binding.stats.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                getContext().startActivity(new Intent(getContext(), MyStatsActivity.class));
            }
        });

        binding.offlinePeaks.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getContext() , OfflineMapActivity.class);
                // Only this entry adds FLAG_ACTIVITY_NEW_TASK, which lets the start succeed even
                // when the view's context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        });

        binding.settings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
            }
        });

        // The rate entry only asks the listener to close the drawer.
        binding.rateApp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (interactionListener != null){
                    interactionListener.closeDrawer();
                }
            }
        });
    }

    /**
     * Callbacks the host supplies for account and drawer actions; each is called only from a click
     * handler, and only when a listener is set.
     */
    public interface InteractionListener {
        void logout();

        void closeDrawer();

        void login();

        void openFeedback();

        void openProfile();

        void openUserProfile();
    }
}
