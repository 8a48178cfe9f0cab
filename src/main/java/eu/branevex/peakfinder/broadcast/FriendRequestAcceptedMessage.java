/*
 * Carries a user id and an accepted flag under the action ending in "friendRequestApproved",
 * stored as the "userId" and "accepted" extras.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

public class FriendRequestAcceptedMessage extends BroadcastMessage {
    private int userId = 0;
    private boolean accepted = false;

    public FriendRequestAcceptedMessage(int userId, boolean accepted) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.user.friendRequestApproved");

        this.userId = userId;
        this.accepted = accepted;
    }

    public FriendRequestAcceptedMessage(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.user.friendRequestApproved");

        // Missing extras decode as user 0 and not accepted, taken from the fields' initial values;
        // toIntent always writes both keys.
        this.userId =  intent.getIntExtra("userId", this.userId);
        this.accepted =  intent.getBooleanExtra("accepted", this.accepted);

    }


    public int getUserId() { return userId; }

    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("userId", this.userId);
        intent.putExtra("accepted", this.accepted);

        return intent;
    }
}
