/*
 * Turns the raw column values of one stored row into typed fields, all at construction. The id
 * bytes, type code, spec bytes and state code are decoded, and the operation id and check point
 * are assembled from their separate columns. The snapshot and property bytes are kept as they were
 * given.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * One stored data type row joined with its snapshot. CpLamport holds the check point's sseq and
 * CpSeq its cseq.
 */
class RecordKaleidoData {
    final int dataIntKey;
    final Dtuid dtuid;
    final String key;
    final FullDataType type;
    final FullDataTypeSpec typeSpec;
    final OperationId opId;
    final CheckPoint cp;
    final FullDataState state;
    final byte[] snapshot;
    final byte[] property;

    RecordKaleidoData(int dataIntKey, byte[] dtuid, String key, byte type, byte[] typeSpec,
                      short epoch, long lamport, int clientNum, int seq, int state,
                      long cpLamport, int cpSeq, byte[] snapshot, byte[] property) {
        this.dataIntKey = dataIntKey;
        // A null id column gives Dtuid.nullOne rather than null.
        this.dtuid = Dtuid.fromBytes(dtuid);
        this.key = key;
        this.type = FullDataType.fromCode(type);
        this.typeSpec = FullDataTypeSpec.fromBytes(typeSpec);
        this.opId = new OperationId(epoch, lamport, clientNum, seq);
        this.cp = new CheckPoint(cpLamport, cpSeq);
        this.state = FullDataState.fromCode(state);
        // Both arrays are stored as passed, without a copy.
        this.snapshot = snapshot;
        this.property = property;
    }
}
