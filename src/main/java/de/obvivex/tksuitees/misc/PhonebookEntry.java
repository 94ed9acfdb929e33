/*
 * Holds one phone book contact: its name, an initial derived from it, contact and photo URIs, and
 * an optional Bitmap photo set after construction.
 */
package de.obvivex.tksuitees.misc;

import android.graphics.Bitmap;
import android.net.Uri;

public class PhonebookEntry {
    private Bitmap photo;
    private Uri photoUri;
    private String name;
    private String initial;
    private Uri contactUri;

    PhonebookEntry(String name, Uri photoUri, Uri contactUri) {
        this.name = name;
        // The initial is the first character upper-cased in the default locale, e.g. "anna" gives
        // "A"; a null or empty name gives a null initial.
        this.initial = ((name == null) || name.isEmpty()) ? null : name.substring(0, 1).toUpperCase();
        this.contactUri = contactUri;
        this.photoUri = photoUri;
    }

    public String getInitial() {
        return this.initial;
    }

    /**
     * photo stays null until this is called and is kept apart from photoUri.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getName() {
        return this.name;
    }

    public Uri getContactUri() {
        return this.contactUri;
    }

    public Uri getPhotoUri() {
        return this.photoUri;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("PhonebookEntry{").append("mName[").append(this.name).append("]")
                .append(", mContactUri[").append(this.contactUri).append("]")
                .append(", mPhotoUri[").append(this.photoUri).append("]").append("}").toString();
    }
}
