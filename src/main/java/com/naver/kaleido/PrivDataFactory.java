/*
 * Builds a KaleidoDataTypeImpl subclass chosen by DataType, handing each constructor the parts of
 * the type spec it uses, and optionally loads a snapshot into it. The byte-level overload decodes
 * stored columns first, then sets the operation id, checkpoint and state on the new object. clone
 * rebuilds an object through the same path from the source's current snapshot.
 */
package com.naver.kaleido;

class PrivDataFactory {
	

	public static final class DataFactory {
		public static <T extends PrivKaleidoData.KaleidoDataTypeImpl> T create(PrivUid.Dtuid dtuid, String key,
			DataType type, int clientNum, PrivDataTypeSpec.FullDataTypeSpec typeSpec,
			PrivDataProperty.DataProperty prop, byte[] snapshot) {

			PrivKaleidoData.KaleidoDataTypeImpl data;
			// The counter types ignore typeSpec, ARRAY also takes its size, and HASHMAP takes both
			// the key and value classes.
			switch (type) {
			case INTCNT:
				data = new KaleidoIntCnt(dtuid, key, clientNum, prop);
				break;
			case REALCNT:
				data = new KaleidoRealCnt(dtuid, key, clientNum, prop);
				break;
			case VARIABLE:
				data = new KaleidoVariable<>(dtuid, key, clientNum, typeSpec.getValueClass(), prop);
				break;
			case ARRAY:
				data = new KaleidoArray<>(dtuid, key, clientNum, typeSpec.getSize(), typeSpec.getValueClass(), prop);
				break;
			case HASHMAP:
				data = new KaleidoHashMap<>(dtuid, key, clientNum, typeSpec.getKeyClass(), typeSpec.getValueClass(),
					prop);
				break;
			case LINKEDLIST:
				data = new KaleidoLinkedList<>(dtuid, key, clientNum, typeSpec.getValueClass(), prop);
				break;
			default:
				throw new KaleidoRuntimeException("No such DataType");
			}

			// With a null snapshot the object keeps its freshly constructed content; the
			// six-argument overload always passes null.
			if (snapshot != null) {
				data.setSnapshot(snapshot);
			}
			// Unchecked cast: if the caller's T does not match the class chosen above, the failure
			// appears where the result is assigned, not here.
			return (T) data;
		}

		public static <T extends PrivKaleidoData.KaleidoDataTypeImpl> T create(PrivUid.Dtuid dtuid, String key,
			DataType type, int clientNum, PrivDataTypeSpec.FullDataTypeSpec typeSpec,
			PrivDataProperty.DataProperty prop) {
			return create(dtuid, key, type, clientNum, typeSpec, prop, null);
		}

		public static PrivKaleidoData.KaleidoDataTypeImpl create(int clientNum, byte[] bDtuid, String key,
			byte type, byte[] encodedTypeSpec,

			short epoch, long lamport, int seq, int state, long cpLamport, int cpSeq,
			byte[] snapshot,
			byte[] propBytes
		) throws KaleidoStorageException {

			// clientNum goes into the OperationId and is read back from it for create.
			OperationId opId = new OperationId(epoch, lamport, clientNum, seq);
			PrivDataType.FullDataType dataType = PrivDataType.FullDataType.fromCode(type);
			PrivDataTypeSpec.FullDataTypeSpec typeSpec = PrivDataTypeSpec.FullDataTypeSpec.fromBytes(encodedTypeSpec);
			PrivDataProperty.DataProperty prop = PrivDataProperty.DataProperty.fromBytes(propBytes, false);

			PrivKaleidoData.KaleidoDataTypeImpl data = create(PrivUid.Dtuid.fromBytes(bDtuid), key, dataType.type,
				opId.getClientNum(), typeSpec, prop, snapshot);

			data.setOpId(opId);
			// cpLamport becomes the checkpoint's sseq and cpSeq becomes its cseq.
			data.setCheckPoint(new PrivCheckPoint.CheckPoint(cpLamport, cpSeq));
			// The state is applied last, after the operation id and checkpoint are in place.
			data.updateFullState(FullDataState.fromCode(state));
			return data;
		}

		public static PrivKaleidoData.KaleidoDataTypeImpl clone(PrivKaleidoData.KaleidoDataTypeImpl data) {
			// Only the identity, type, spec, property and snapshot carry over; the operation id,
			// checkpoint and state are not set on the copy.
			return create(
				data.getDtuid(),
				data.getKey(),
				data.getType(),
				data.getClientNum(),
				data.getFullTypeSpec(),
				data.getProperty(),
				data.getSnapshot()
			);
		}
	}
}
