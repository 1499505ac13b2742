/*
 * Holds one song's download state: the Song, progress, Status, file path, a failed flag and a date
 * that defaults to when the object was made. equals and hashCode use only the song, so two records
 * for the same song are equal whatever their progress or status. DateComparator orders records
 * newest first.
 */
package com.es.v.ares.Download;

import com.es.v.ares.Song;

import java.util.Comparator;
import java.util.Date;

public class Download {

    private Date date = new Date();
    private Song song;
    private Long progress;
    private Status status;
    private String filePath;
    private Boolean failed;

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    /**
     * Leaves song, status and failed null; only progress starts at 0.
     */
    public Download() { progress = 0L;  }

    public Download(Song song, Long progress, Status status, Boolean failed) {
        this.song = song;
        this.progress = progress;
        this.status = status;
        this.failed = failed;
    }

    public Date getDate() { return date; }

    public void setDate(Date date) {
        this.date = date;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public Long getProgress() {
        return progress;
    }

    public void setProgress(Long progress) {
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status completed) {
        this.status = completed;
    }

    public Boolean getFailed() {
        return failed;
    }

    public void setFailed(Boolean failed) {
        this.failed = failed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Download download = (Download) o;

        if (song != null ? !song.equals(download.song) : download.song != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return song != null ? song.hashCode() : 0;
    }

    public static class DateComparator implements Comparator<Download> {
        @Override
        public int compare(Download obj1, Download obj2) {
            // The arguments are swapped to sort in descending order: dates of 1000 and 2000 ms
            // give Long.compare(2000, 1000) = 1, so the older record sorts after the newer one.
            return Long.compare(obj2.getDate().getTime(), obj1.getDate().getTime());
        }
    }

    /**
     * DBHelper stores these by name, so the constant names are part of the saved data.
     */
    public enum Status {
        FAILED,
        STARTED,
        DOWNLOADING,
        COMPLETED
    }
}
