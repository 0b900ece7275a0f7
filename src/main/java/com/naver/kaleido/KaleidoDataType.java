/*
 * Contract for a data type held by a client: its key and type, a replayer, handlers for remote
 * operations and data events, a pull size limit, its spec and state, an access list with public
 * and per-user permissions and owner change, plus detach, delete and size in bytes.
 */
package com.naver.kaleido;

public interface KaleidoDataType {
  String getKey();

  DataType getType();

  <T extends KaleidoDataType> Replayer<T> getReplayer();

  <H extends OperationHandler> void setRemoteOperationHandler(H handler);

  <H extends OperationHandler> H getRemoteOperationHandler();

  void setDataHandler(DataHandler<? extends KaleidoDataType> handler);

  DataHandler<? extends KaleidoDataType> getDataHandler();

  void setMaxPullSize(int numberOfOps);

  Object getAsNativeObject();

  DataTypeSpec getTypeSpec();

  boolean changeConflictKey(String newKey);

  OnState.Code getStateCode();

  DataTypeState getState();

  KaleidoAcl getKaleidoAcl();

  void setPublicPermission(PublicPermission publicPermission);

  PublicPermission getPublicPermission();

  void addPermittedUserPermission(KaleidoUser kaleidoUser, Permission permission);

  void removePermittedUserPermission(KaleidoUser kaleidoUser);

  void changeOwnerForMasterUser(KaleidoUser kaleidoUser);

  boolean detach();

  boolean delete();

  int getCapacityInBytes();
}
