/*
 * ObjectBox entity for one download record that is also Parcelable, so a list of records can
 * travel in an intent extra to the player. writeToParcel and the Parcel constructor share a fixed
 * layout: the same eight fields, in the same order and with the same types. Any field added to one
 * must be added to the other at the same place, or every later field is read from the wrong bytes.
 * The boolean travels as a single byte.
 */
package net.cymero.download.tiktokcopy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * One downloaded video: who made it, its title, where the file is and whether it finished.
 */
@Entity
public class DownloadVideo implements Parcelable {
    /**
     * ObjectBox treats an id of 0 as a new object and assigns the id on put.
     */
    @Id
    public long id;
    String author;
    String description;
    String fileName;
    String downloadPath;
    String onlineThumbnailLink;
    long date;
    boolean isDownloadOK;

    public DownloadVideo() {
    }

    /**
     * Reads exactly the order writeToParcel writes: the id, five strings, the date, then the flag
     * byte. Strings may come back null, since writeString accepts null.
     */
    protected DownloadVideo(Parcel in) {
        id = in.readLong();
        author = in.readString();
        description = in.readString();
        fileName = in.readString();
        downloadPath = in.readString();
        onlineThumbnailLink = in.readString();
        date = in.readLong();
        // Any nonzero byte reads as true, which matches the 1 or 0 written below.
        isDownloadOK = in.readByte() != 0;
    }

    /**
     * Parcelable needs this creator so getParcelableArrayListExtra can rebuild the records on the
     * receiving side.
     */
    public static final Creator<DownloadVideo> CREATOR = new Creator<DownloadVideo>() {
        @Override
        public DownloadVideo createFromParcel(Parcel in) {
            return new DownloadVideo(in);
        }

        @Override
        public DownloadVideo[] newArray(int size) {
            return new DownloadVideo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(fileName);
        dest.writeString(downloadPath);
        dest.writeString(onlineThumbnailLink);
        dest.writeLong(date);
        // The flag is written as one byte, where true becomes 1 and false becomes 0.
        dest.writeByte((byte) (isDownloadOK ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because the record holds no file descriptors.
        return 0;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getOnlineThumbnailLink() {
        return onlineThumbnailLink;
    }

    public void setOnlineThumbnailLink(String onlineThumbnailLink) {
        this.onlineThumbnailLink = onlineThumbnailLink;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isDownloadOK() {
        return isDownloadOK;
    }

    public void setDownloadOK(boolean downloadOK) {
        isDownloadOK = downloadOK;
    }
}
