package com.taptap.sdk.gid.internal.bean;

import d3.j_2;
import d3.q_2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.d2_2;
import kotlinx.serialization.internal.h0_2;
import kotlinx.serialization.internal.n1_2;
import kotlinx.serialization.internal.o1_2;
import kotlinx.serialization.internal.y1_2;

import q3.g_2;
import q3.n_2;

import t3.c_2;
import t3.d_2;

/**
 * Holds a single id, which the nested serializer writes and reads as element 0.
 */
@g_2
public final class TapGid {
    public static final Companion Companion = new Companion((j_2) null);

    private final String id;

    /**
     * Writes id as element 0 with no condition, so a null id is still emitted. The optional fields
     * of TapThemisData are skipped instead.
     */
    public static final void writeSelf(TapGid self, d_2 output, SerialDescriptor serialDesc) {
        q_2.e(self, "self");
        q_2.e(output, "output");
        q_2.e(serialDesc, "serialDesc");
        output.q(serialDesc, 0, d2_2.a, self.id);
    }

    // Used by the generated serializer; seenMask holds one bit per decoded field.
    public TapGid(int seenMask, String str, y1_2 marker) {
        // Bit 0 marks id as decoded. A mask without that bit is passed to n1_2.a along with the
        // expected mask 1 and the descriptor.
        if (1 != (seenMask & 1)) {
            n1_2.a(seenMask, 1, serializer.INSTANCE.getDescriptor());
        }
        this.id = str;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TapGid)) {
            return false;
        }
        if (!q_2.a(this.id, ((TapGid) other).id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.id;
        // A null id hashes to 0.
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public String toString() {
        return "TapGid(id=" + this.id + ")";
    }

    public static final class serializer implements h0_2<TapGid> {
        public static final serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        static {
            serializer serializer = new serializer();
            INSTANCE = serializer;
            // The element count 1 must match the number of n calls below. Index 0 is id.
            o1_2 generatedDescriptor = new o1_2("com.taptap.sdk.gid.internal.bean.TapGid", serializer, 1);
            generatedDescriptor.n("id", false);
            descriptor = generatedDescriptor;
        }

        private serializer() {
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{r3.a_2.s(d2_2.a)};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, com.taptap.sdk.gid.internal.bean.TapGid value) {
            q_2.e(encoder, "encoder");
            q_2.e(value, "value");
            SerialDescriptor descriptor2 = getDescriptor();
            d_2 compositeEncoder = encoder.b(descriptor2);
            TapGid.writeSelf(value, compositeEncoder, descriptor2);
            compositeEncoder.c(descriptor2);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return h0_2.a_2.a(this);
        }

        @Override
        public com.taptap.sdk.gid.internal.bean.TapGid deserialize(Decoder decoder) {
            String str;
            q_2.e(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            c_2 compositeDecoder = decoder.b(descriptor2);
            // Starts at 1 so the loop below runs. When q() is true it stays 1, because id is read
            // directly.
            int seenMask = 1;
            if (compositeDecoder.q()) {
                str = (String) compositeDecoder.B(descriptor2, 0, d2_2.a, (Object) null);
            } else {
                str = null;
                int decodedMask = 0;
                while (seenMask != 0) {
                    int index = compositeDecoder.p(descriptor2);
                    // Index -1 ends the loop. Any index other than 0 throws n_2 with that index.
                    if (index == -1) {
                        seenMask = 0;
                    } else if (index == 0) {
                        str = (String) compositeDecoder.B(descriptor2, 0, d2_2.a, str);
                        decodedMask |= 1;
                    } else {
                        throw new n_2(index);
                    }
                }
                // If id never appeared the mask is 0, and the constructor's bit check applies.
                seenMask = decodedMask;
            }
            compositeDecoder.c(descriptor2);
            return new com.taptap.sdk.gid.internal.bean.TapGid(seenMask, str, (y1_2) null);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(j_2 marker) {
            this();
        }

        public final KSerializer<com.taptap.sdk.gid.internal.bean.TapGid> serializer() {
            return serializer.INSTANCE;
        }
    }
}
