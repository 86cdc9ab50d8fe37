/*
 * Room data access for the flow table, where the main column marks the active flow. saveFlow and
 * activateFlow each clear every main flag and then write within one transaction, so a reader never
 * sees the flags half updated.
 */
package com.sdk.common.utils.database.room.flow;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import app.flow.FlowEntity;

import java.util.List;

@Dao
public interface FlowDao {

   @Query("DELETE FROM flow")
   void deleteAllFlows();

   @Query("SELECT * FROM flow WHERE id = 'RZD_LOCAL'")
   FlowEntity getResultLocalFlow();

   @Query("SELECT * FROM flow")
   List<FlowEntity> getAll();

   @Query("SELECT * FROM flow WHERE id = 'PRIVAT_LOCAL'")
   FlowEntity getSwitcherLocalFlow();

   /**
    * With the replace strategy, a row with the same primary key is removed and written again.
    */
   @Insert(onConflict = OnConflictStrategy.REPLACE)
   void insertFlow(FlowEntity flowObject);

   @Transaction
   default void saveFlow(FlowEntity flowDetailsObjectToDatabase) {
      clearMainFlag();
      insertFlow(flowDetailsObjectToDatabase);
   }

   @Transaction
   default FlowEntity activateFlow(String id) {
      clearMainFlag();
      setMainFlow(id);
      return getFlowById(id);
   }

   @Query("DELETE FROM flow WHERE id = :id")
   void deleteFlowById(String id);

   @Query("SELECT * FROM flow WHERE main = 1")
   FlowEntity getMainFlow();

   @Query("UPDATE flow SET main = 0")
   void clearMainFlag();

   @Query("UPDATE flow SET main = 1 WHERE id = :id")
   void setMainFlow(String id);

   @Query("SELECT * FROM flow WHERE id = :id")
   FlowEntity getFlowById(String id);

   @Query("UPDATE flow SET cmd_id = :commandId WHERE id = :flowId")
   void updateCommandId(String commandId, String flowId);
}
