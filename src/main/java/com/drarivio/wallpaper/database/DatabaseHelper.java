/*
 * Keeps per-block usage events and wallpaper campaigns in a local SQLite database through ORMLite,
 * with one table for each entity class. The constructor fetches both DAOs up front, most methods
 * then use the cached fields directly, and close resets them so the getters fetch new ones. Each
 * event update finds the first row for a blockid, then either changes its counters and clears its
 * synchronized flag or inserts a new row. getUnsynchronizedEvents picks rows to send, and
 * updateSynchronizedEvents or updateEventSynchronize flag them afterwards. Each SQLException is
 * printed and swallowed, so callers get null, false, a partial or empty list, or no change.
 */
package com.drarivio.wallpaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

   private static final String DATABASE_NAME = "drarivio.db";
   /**
    * Raising this number makes onUpgrade run on existing installs, which drops and recreates both
    * tables.
    */
   private static final int DATABASE_VERSION = 9;
   private Dao<WallpaperEvent, Integer> eventsDao = null;
   private Dao<WallpaperCampaign, Integer> campaignsDao = null;

   public DatabaseHelper(Context context)
   {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      // Fetching both DAOs here fills the fields that later methods read directly instead of
      // through the getters.
      getEventsDao();
      getCampaignsDao();
   }
   /**
    * Caches the DAO on first success; if getDao fails, the error is printed, null is returned, and
    * the next call tries again.
    */
   public Dao<WallpaperEvent, Integer> getEventsDao() {
      if (null == eventsDao) {
         try {
            eventsDao = getDao(WallpaperEvent.class);
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      return  eventsDao;
   }
   public Dao<WallpaperCampaign, Integer> getCampaignsDao() {
      if (null == campaignsDao) {
         try {
            campaignsDao = getDao(WallpaperCampaign.class);
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      return  campaignsDao;
   }
   /**
    * The fields are cleared after the connection closes, so the next getter call fetches fresh
    * DAOs.
    */
   @Override
   public void close() {
      super.close();
      eventsDao = null;
      campaignsDao = null;
   }
   /**
    * Runs only when the database file is first created; a failure is logged and leaves the tables
    * missing.
    */
   @Override
   public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
      try
      {
         Log.i(DatabaseHelper.class.getName(), "onCreate");
         TableUtils.createTable(connectionSource, WallpaperEvent.class);
         TableUtils.createTable(connectionSource, WallpaperCampaign.class);
      }
      catch (SQLException e) {
         Log.e(DatabaseHelper. class.getName(), "Can't create database", e);
         e.printStackTrace();
      }
   }
   @Override
   public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
      try {
         Log.i(DatabaseHelper.class.getName(), "onUpgrade");
         // Drops both tables whatever oldVersion and newVersion are, so every stored event and
         // campaign is lost on upgrade; the true flag ignores errors such as a table that does not
         // exist.
         TableUtils.dropTable(connectionSource, WallpaperCampaign.class, true);
         TableUtils.dropTable(connectionSource, WallpaperEvent.class, true);
         onCreate(db, connectionSource);
      } catch (SQLException e) {
         Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
         e.printStackTrace();
      }
   }
   public void clearDatabase(){
      try {
         // Removes all rows but keeps both table definitions.
         TableUtils.clearTable(getConnectionSource(), WallpaperCampaign.class);
         TableUtils.clearTable(getConnectionSource(),WallpaperEvent.class);
      } catch (SQLException e) {
         e.printStackTrace();
      }
   }
   public void clearWallpaperCampaign(int blockNumber){
      try {
         // Deletes by primary key, so the row whose id equals the argument is removed; if no id
         // matches, nothing changes.
         campaignsDao.deleteById(blockNumber);
      } catch (SQLException e) {
         e.printStackTrace();
      }
   }
    /**
     * Returns null rather than an empty list when the query fails.
     */
    public List<WallpaperEvent> getWallpaperEvents(){
       try {
          return getEventsDao().queryForAll();
       } catch (SQLException e) {
          e.printStackTrace();
       }
       return null;
     }
    /**
     * Re-reads each event by id and flags the stored copy; ids no longer present are skipped, and
     * an error on one event does not stop the rest.
     */
    public void updateSynchronizedEvents(List<WallpaperEvent> wallpaperEvents){
        for(WallpaperEvent wallpaperEvent: wallpaperEvents){
            try {
                WallpaperEvent sync = eventsDao.queryForId(wallpaperEvent.getId());
                if(sync !=null){
                    sync.setSynchronized(true);
                    getEventsDao().update(sync);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Accumulates in timePeriod the time between a change to status 0 and the next change to
     * status 1, stamping statusTime on every change.
     */
    public void updateEventStatus(int blockid, int status, long now)
    {
       QueryBuilder<WallpaperEvent, Integer> qb = eventsDao.queryBuilder();
       try
       {
          // If several rows share a blockid, only the first one found is read and updated.
          qb.where().eq("blockid", blockid);
          PreparedQuery<WallpaperEvent> pq = qb.prepare();
          WallpaperEvent wallpaperEvent = eventsDao.queryForFirst(pq);
          if (wallpaperEvent != null)
          {
             // Repeating the current status changes nothing, not even statusTime, so repeated 0
             // reports keep the original start time.
             if (status != wallpaperEvent.getStatus())
             {
                wallpaperEvent.setStatus(status);
                if (status == 1)
                {
                   long last = wallpaperEvent.getStatusTime();
                   // Example: statusTime 10000, now 25000 and timePeriod 3000 give 3000 + 15000 =
                   // 18000.
                   long timePeriod = wallpaperEvent.getTimePeriod() + (now - last);
                   wallpaperEvent.setTimePeriod(timePeriod);
                   // Only a finished period makes the row due for sync; a change to 0 leaves the
                   // flag as it was.
                   wallpaperEvent.setSynchronized(false);
                }

                wallpaperEvent.setStatusTime(now);
                eventsDao.update(wallpaperEvent);
             }

          } else
          {
             // A status-1 report for a block with no row inserts nothing; rows only begin from a
             // 0.
             if (status == 0)
             {
                WallpaperEvent newWallpaperEvent = new WallpaperEvent();
                newWallpaperEvent.setBlockid(blockid);
                newWallpaperEvent.setSynchronized(false);
                newWallpaperEvent.setStatus(status);
                newWallpaperEvent.setStatusTime(now);
                newWallpaperEvent.setTimePeriod(0);
                newWallpaperEvent.setUnlocks(0);
                eventsDao.create(newWallpaperEvent);
             }
          }
       } catch (SQLException e)
       {
          e.printStackTrace();
       }
    }
    /**
     * Adds one unlock per call for the block and clears the sync flag, inserting a row with a
     * count of 1 if none exists.
     */
    public void updateEventUserPresence(int blockid)
    {
          QueryBuilder<WallpaperEvent, Integer> qb = eventsDao.queryBuilder();
          try
          {
             qb.where().eq("blockid", blockid);
             PreparedQuery<WallpaperEvent> pq = qb.prepare();
             WallpaperEvent wallpaperEvent = eventsDao.queryForFirst(pq);
             if (wallpaperEvent != null)
             {
                wallpaperEvent.setUnlocks(wallpaperEvent.getUnlocks() + 1);
                wallpaperEvent.setSynchronized(false);
                eventsDao.update(wallpaperEvent);

             } else
             {
                WallpaperEvent newWallpaperEvent = new WallpaperEvent();
                newWallpaperEvent.setBlockid(blockid);
                newWallpaperEvent.setUnlocks(1);
                newWallpaperEvent.setSynchronized(false);
                newWallpaperEvent.setStatus(0);
                // New rows start in status 0 stamped with the current time, so a later status 1 in
                // updateEventStatus measures from this insertion.
                newWallpaperEvent.setStatusTime(new Date().getTime());
                newWallpaperEvent.setTimePeriod(0);
                eventsDao.create(newWallpaperEvent);
             }

          } catch (SQLException e)
          {
             e.printStackTrace();
          }

    }
     /**
      * Counts one landing-page visit into the unlocked or locked counter chosen by the flag, using
      * the same find-or-insert pattern as the other event updates.
      */
     public void updateEventVisitLandingPage(int blockid, boolean unlocked)
     {
        QueryBuilder<WallpaperEvent, Integer> qb = eventsDao.queryBuilder();
        try
        {
           qb.where().eq("blockid", blockid);
           PreparedQuery<WallpaperEvent> pq = qb.prepare();
           WallpaperEvent wallpaperEvent = eventsDao.queryForFirst(pq);
           if (wallpaperEvent != null)
           {
              if (unlocked)
              {
                 wallpaperEvent.setVisitLandingPageUnlocked(wallpaperEvent
                       .getVisitLandingPageUnlocked() + 1);
              } else
              {
                 wallpaperEvent.setVisitLandingPageLocked(wallpaperEvent.getVisitLandingPageLocked() + 1);
              }
              wallpaperEvent.setSynchronized(false);
              eventsDao.update(wallpaperEvent);
           } else
           {
              WallpaperEvent newWallpaperEvent = new WallpaperEvent();
              newWallpaperEvent.setBlockid(blockid);
              newWallpaperEvent.setUnlocks(0);
              newWallpaperEvent.setSynchronized(false);
              newWallpaperEvent.setStatus(0);
              newWallpaperEvent.setStatusTime(new Date().getTime());
              // A new row starts with 1 in the counter matching unlocked and 0 in the other.
              if (unlocked)
              {
                 newWallpaperEvent.setVisitLandingPageUnlocked(1);
                 newWallpaperEvent.setVisitLandingPageLocked(0);
              } else
              {
                 newWallpaperEvent.setVisitLandingPageUnlocked(0);
                 newWallpaperEvent.setVisitLandingPageLocked(1);
              }
              newWallpaperEvent.setTimePeriod(0);
              eventsDao.create(newWallpaperEvent);
           }

        } catch (SQLException e)
        {
           e.printStackTrace();
        }

     }
    /**
     * Only changes an existing row matched on blockId; an unknown block is not created.
     */
    public void updateWallpaperCampaign(boolean active, int blockId){
        QueryBuilder<WallpaperCampaign, Integer> qb = campaignsDao.queryBuilder();
        try {
            qb.where().eq("blockId",blockId);
            PreparedQuery<WallpaperCampaign> pq = qb.prepare();
            WallpaperCampaign wallpaperCampaign = campaignsDao.queryForFirst(pq);
            if(wallpaperCampaign != null){
                wallpaperCampaign.setActive(active);
                campaignsDao.update(wallpaperCampaign);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * True only if a row with this blockId exists; a query failure also yields false.
     */
    public boolean isCampaign(Integer blockNumber)
    {
        boolean flag = false;
        QueryBuilder<WallpaperCampaign, Integer> qb = campaignsDao.queryBuilder();
        try {
            qb.where().eq("blockId",blockNumber);
            PreparedQuery<WallpaperCampaign> pq = qb.prepare();
            WallpaperCampaign wallpaperCampaign = campaignsDao.queryForFirst(pq);
            if(wallpaperCampaign != null){
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flag;

    }

    /**
     * Returns null when no row matches or the query fails.
     */
    public WallpaperCampaign getCampaign(Integer blockNumber)
    {
        WallpaperCampaign wallpaperCampaign = null;
        QueryBuilder<WallpaperCampaign, Integer> qb = campaignsDao.queryBuilder();
        try {
            qb.where().eq("blockId",blockNumber);
            PreparedQuery<WallpaperCampaign> pq = qb.prepare();
            wallpaperCampaign = campaignsDao.queryForFirst(pq);
        } catch (SQLException e) {

            e.printStackTrace();
        }

        return wallpaperCampaign;
    }

    public void insertWallpaperCampaign(WallpaperCampaign wallpaperCampaign){
        try {
            campaignsDao.create(wallpaperCampaign);

        } catch (SQLException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public WallpaperCampaign getWallpaperCampaign(String date, int blockNumber){
        WallpaperCampaign wallpaperCampaign = null;
        QueryBuilder<WallpaperCampaign, Integer> qb = campaignsDao.queryBuilder();
        try {
            // Matches on the date and blockNumber columns together, unlike the blockId lookups
            // above.
            qb.where().eq("date",date).and().eq("blockNumber", blockNumber);
            PreparedQuery<WallpaperCampaign> pq = qb.prepare();
            wallpaperCampaign = campaignsDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return wallpaperCampaign;
    }
    /**
     * The raw query returns each blockId as a string that is then parsed; a value that does not
     * parse ends the loop and returns the ids gathered so far.
     */
    public ArrayList<Integer> getAllCampaignsBlockId(){
        ArrayList<Integer> campaignsBlockId = new ArrayList<Integer>();
        try {
            GenericRawResults<String[]> rawResults = campaignsDao.queryRaw("SELECT blockId FROM wallpaper_campaigns");
            for(String[] result: rawResults){
                campaignsBlockId.add(Integer.parseInt(result[0]));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return campaignsBlockId;
    }
    public List<WallpaperEvent> getUnsynchronizedEvents(){
        List<WallpaperEvent> wallpaperEvents = null;
        QueryBuilder<WallpaperEvent, Integer> qb = eventsDao.queryBuilder();
        try {
            // Rows still in status 0 are left out even if their unlock or visit counters changed.
            qb.where().eq("isSynchronized",false).and().eq("status",1);
            PreparedQuery<WallpaperEvent> pq = qb.prepare();
            wallpaperEvents = eventsDao.query(pq);

        } catch (SQLException e) {
            e.printStackTrace();
            // Unlike getWallpaperEvents, a failure here gives an empty list, so callers can
            // iterate without a null check.
            wallpaperEvents = new ArrayList<WallpaperEvent>();
        }
        return wallpaperEvents;
    }
    /**
     * Sets the flag to the given value on the first event for the block; if there is no row,
     * nothing changes.
     */
    public void updateEventSynchronize(int blockid, boolean isSynchronized)
    {
          QueryBuilder<WallpaperEvent, Integer> qb = getEventsDao().queryBuilder();
          try
          {
             qb.where().eq("blockid", blockid);
             PreparedQuery<WallpaperEvent> pq = qb.prepare();
             WallpaperEvent wallpaperEvent = eventsDao.queryForFirst(pq);
             if (wallpaperEvent != null)
             {
                wallpaperEvent.setSynchronized(isSynchronized);
                eventsDao.update(wallpaperEvent);
             }
          } catch (SQLException e)
          {
             e.printStackTrace();
          }
    }

}
