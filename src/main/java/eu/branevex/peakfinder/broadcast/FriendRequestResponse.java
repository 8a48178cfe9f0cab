/*
 * Carries a user id and an accepted flag under the action ending in "friendRequest.approved". That
 * is a different action from FriendRequestAcceptedMessage, so BroadcastMessage.fromIntent maps
 * each to its own class.
 */
package eu.branevex.peakfinder.broadcast;

import android.content.Intent;

public class FriendRequestResponse extends BroadcastMessage {
    
    private int userId = 0;
    private boolean accepted = false;

    public FriendRequestResponse(int userId, boolean accepted) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.user.friendRequest.approved");
        
        this.userId = userId;
        this.accepted = accepted;
    }

    public FriendRequestResponse(Intent intent) {
        super();

        setAction("eu.branevex.peakfinder.broadcast.user.friendRequest.approved");
        
        this.userId =  intent.getIntExtra("userId", this.userId);
        // The flag is stored under the key "accept", not "accepted"; toIntent writes the same key,
        // so both sides must change together.
        this.accepted =  intent.getBooleanExtra("accept", this.accepted);

    }


    public int getUserId() { return userId; }
    public boolean getAccepted() { return accepted; }


    public Intent toIntent() {
        Intent intent = new Intent(this.getAction());

        intent.putExtra("userId", this.userId);
        intent.putExtra("accept", this.accepted);

        return intent;
    }
}
