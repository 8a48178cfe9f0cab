package eu.branevex.peakfinder.model;

import android.graphics.Bitmap;

/**
 * Element listy "Lubi to"
 */
public class Like {
    /**
     * Set only by the constructor; there are no setters.
     */
    private int userId = 0;
    private Bitmap profilePictureThumbnail = null;


    public Like() {

    }

    /**
     * Utwórz
     *
     * @param userId                  Identyfikator osoby
     * @param profilePictureThumbnail Pomniejszone zdjęcie
     */
    public Like(int userId, Bitmap profilePictureThumbnail) {
        this.userId = userId;
        this.profilePictureThumbnail = profilePictureThumbnail;
    }

    /**
     * Pobierz identyfikator użytkownika
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Pobierz pomniejszone zdjęcie awatara
     */
    public Bitmap getProfilePictureThumbnail() {
        return profilePictureThumbnail;
    }

    /**
     * The bitmap is printed through its own toString, not its pixels, and the label reads PFLike.
     */
    @Override
    public String toString() {
        return "PFLike{" +
                "userId=" + userId +
                ", userProfilePictureThumbnail=" + profilePictureThumbnail +
                '}';
    }
}
