package com.taptap.sdk.gid.internal.bean;

import d3.j_2;
import d3.q_2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.a1_2;
import kotlinx.serialization.internal.d2_2;
import kotlinx.serialization.internal.h0_2;
import kotlinx.serialization.internal.n1_2;
import kotlinx.serialization.internal.o1_2;
import kotlinx.serialization.internal.q0_2;
import kotlinx.serialization.internal.y1_2;

import q3.g_2;
import q3.n_2;

import t3.c_2;
import t3.d_2;

/**
 * Fields data, code and length are elements 0, 1 and 2 and bits 1, 2 and 4 of the masks. Their
 * defaults are null, -1 and -1.
 */
@g_2
public final class TapThemisData {
    public static final Companion Companion = new Companion((j_2) null);

    private final String data;
    private final int code;
    private final long length;

    public static final void writeSelf(TapThemisData tapThemisData, d_2 output, SerialDescriptor serialDesc) {
        q_2.e(tapThemisData, "self");
        q_2.e(output, "output");
        q_2.e(serialDesc, "serialDesc");
        // Each field is written only when it differs from its default or when output.p returns
        // true for its index. Otherwise the default value is skipped.
        if (output.p(serialDesc, 0) || tapThemisData.data != null) {
            output.q(serialDesc, 0, d2_2.a, tapThemisData.data);
        }
        if (output.p(serialDesc, 1) || tapThemisData.code != -1) {
            output.z(serialDesc, 1, tapThemisData.code);
        }
        if (output.p(serialDesc, 2) || tapThemisData.length != -1) {
            output.B(serialDesc, 2, tapThemisData.length);
        }
    }

    // Bits of defaultMask select the default (null, -1, -1) for each argument.
    public TapThemisData(String str, int codeValue, long lengthValue, int defaultMask, j_2 marker) {
        // Example: mask 6 keeps str but sets code and length to -1. Mask 7 gives all defaults.
        this((defaultMask & 1) != 0 ? null : str, (defaultMask & 2) != 0 ? -1 : codeValue, (defaultMask & 4) != 0 ? -1 : lengthValue);
    }

    public TapThemisData(String str, int codeValue, long lengthValue) {
        this.data = str;
        this.code = codeValue;
        this.length = lengthValue;
    }

    // Used by the generated serializer; seenMask holds one bit per decoded field.
    public TapThemisData(int seenMask, String str, int codeValue, long lengthValue, y1_2 marker) {
        if ((seenMask & 0) != 0) {
            n1_2.a(seenMask, 0, serializer.INSTANCE.getDescriptor());
        }
        // A field absent from the input gets the same default that writeSelf skips, so a skipped
        // default comes back unchanged.
        if ((seenMask & 1) == 0) {
            this.data = null;
        } else {
            this.data = str;
        }
        if ((seenMask & 2) == 0) {
            this.code = -1;
        } else {
            this.code = codeValue;
        }
        if ((seenMask & 4) == 0) {
            this.length = -1;
        } else {
            this.length = lengthValue;
        }
    }

    public TapThemisData() {
        // Mask 7 discards both 0 arguments, giving data null, code -1 and length -1.
        this((String) null, 0, 0, 7, (j_2) null);
    }

    public final String getData() {
        return this.data;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TapThemisData)) {
            return false;
        }
        TapThemisData tapThemisData = (TapThemisData) other;
        if (!q_2.a(this.data, tapThemisData.data)) {
            return false;
        }
        if (this.code != tapThemisData.code) {
            return false;
        }
        if (this.length != tapThemisData.length) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.data;
        int result = 0;
        if (str != null) {
            result = str.hashCode();
        }
        // Example: with all defaults Long.hashCode(-1) is 0, so the result is (0 * 31 - 1) * 31 +
        // 0 = -31.
        return (((result * 31) + this.code) * 31) + Long.hashCode(this.length);
    }

    @Override
    public String toString() {
        return "TapThemisData(data=" + this.data + ", code=" + this.code + ", length=" + this.length + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(j_2 marker) {
            this();
        }

        public final KSerializer<TapThemisData> serializer() {
            return serializer.INSTANCE;
        }
    }

    public static final class serializer implements h0_2<TapThemisData> {
        public static final serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        private serializer() {
        }

        static {
            serializer serializer = new serializer();
            INSTANCE = serializer;
            // The count 3 must match the three n calls. Their order fixes the indices used by
            // writeSelf and deserialize.
            o1_2 generatedDescriptor = new o1_2("com.taptap.sdk.gid.internal.bean.TapThemisData", serializer, 3);
            generatedDescriptor.n("data", true);
            generatedDescriptor.n("code", true);
            generatedDescriptor.n("length", true);
            descriptor = generatedDescriptor;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{r3.a_2.s(d2_2.a), q0_2.a, a1_2.a};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, TapThemisData tapThemisData) {
            q_2.e(encoder, "encoder");
            q_2.e(tapThemisData, "value");
            SerialDescriptor descriptor2 = getDescriptor();
            d_2 compositeEncoder = encoder.b(descriptor2);
            TapThemisData.writeSelf(tapThemisData, compositeEncoder, descriptor2);
            compositeEncoder.c(descriptor2);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return h0_2.a_2.a(this);
        }

        @Override
        public TapThemisData deserialize(Decoder decoder) {
            String dataValue;
            long lengthValue;
            int codeValue;
            int seenMask;
            int readCode;
            q_2.e(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            c_2 compositeDecoder = decoder.b(descriptor2);
            // When q() is true, all three elements are read in index order and the mask is 7, so
            // no default is applied.
            if (compositeDecoder.q()) {
                dataValue = (String) compositeDecoder.B(descriptor2, 0, d2_2.a, (Object) null);
                readCode = compositeDecoder.y(descriptor2, 1);
                lengthValue = compositeDecoder.r(descriptor2, 2);
                seenMask = 7;
            } else {
                // These are placeholders. A field whose bit stays clear is replaced by its default
                // in the constructor, so these zeros never reach the result.
                lengthValue = 0;
                dataValue = null;
                int decodedMask = 0;
                int decodedCode = 0;
                boolean reading = true;
                while (reading) {
                    int index = compositeDecoder.p(descriptor2);
                    // -1 ends reading and unknown indices throw n_2. A repeated index replaces the
                    // value read before it.
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        dataValue = (String) compositeDecoder.B(descriptor2, 0, d2_2.a, dataValue);
                        decodedMask |= 1;
                    } else if (index == 1) {
                        decodedCode = compositeDecoder.y(descriptor2, 1);
                        decodedMask |= 2;
                    } else if (index == 2) {
                        lengthValue = compositeDecoder.r(descriptor2, 2);
                        decodedMask |= 4;
                    } else {
                        throw new n_2(index);
                    }
                }
                codeValue = decodedCode;
                seenMask = decodedMask;
                // Both paths call c on the decoder before building the result.
                compositeDecoder.c(descriptor2);
                return new TapThemisData(seenMask, dataValue, codeValue, lengthValue, (y1_2) null);
            }
            codeValue = readCode;
            compositeDecoder.c(descriptor2);
            return new TapThemisData(seenMask, dataValue, codeValue, lengthValue, (y1_2) null);
        }
    }
}
