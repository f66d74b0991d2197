/*
 * Holds an optional string payload with an int code and a long length, defaulting to null, -1 and
 * -1, and carries a kotlinx.serialization serializer for it. Serialization opens a structure and
 * calls writeSelf, which skips fields still at their defaults unless the encoder asks for
 * defaults. Deserialization records which indices arrived in a bit mask: 1 for data, 2 for code, 4
 * for length. The marker constructor then fills each field whose bit is clear with its default.
 * Because all three elements are optional, an empty input decodes equal to an instance from the
 * no-argument constructor.
 */
package com.taptap.sdk.gid.internal.bean;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.SerializationConstructorMarker;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;

@Serializable
public final class TapThemisData {
    public static final Companion Companion = new Companion(null);

    /**
     * Null when absent from the input or when left at its default.
     */
    private final String data;
    /**
     * Defaults to -1 when absent.
     */
    private final int code;
    /**
     * Defaults to -1 when absent; compared as a long in writeSelf.
     */
    private final long length;

    public static final void writeSelf(TapThemisData self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkNotNullParameter(self, "self");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(serialDesc, "serialDesc");
        // Each field is written only when it differs from its default or when
        // output.shouldEncodeElementDefault returns true for its index. Otherwise the default value
        // is skipped.
        if (output.shouldEncodeElementDefault(serialDesc, 0) || self.data != null) {
            // When defaults are forced, a null data still goes through the nullable element call.
            output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer.INSTANCE, self.data);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 1) || self.code != -1) {
            output.encodeIntElement(serialDesc, 1, self.code);
        }
        // The int -1 is widened to long for this test. Example: length 0 is written, while length
        // -1 is skipped unless defaults are requested.
        if (output.shouldEncodeElementDefault(serialDesc, 2) || self.length != -1) {
            output.encodeLongElement(serialDesc, 2, self.length);
        }
    }

    // Bits of defaultMask select the default (null, -1, -1) for each argument.
    public TapThemisData(String str, int codeValue, long lengthValue, int defaultMask, DefaultConstructorMarker marker) {
        // Example: mask 6 with ("x", 5, 9) yields ("x", -1, -1), discarding the passed code and
        // length, while mask 1 yields (null, 5, 9).
        this((defaultMask & 1) != 0 ? null : str, (defaultMask & 2) != 0 ? -1 : codeValue, (defaultMask & 4) != 0 ? -1 : lengthValue);
    }

    /**
     * Stores values as given with no range checks. An explicit -1 cannot be told apart from the
     * default, so writeSelf omits it.
     */
    public TapThemisData(String str, int codeValue, long lengthValue) {
        this.data = str;
        this.code = codeValue;
        this.length = lengthValue;
    }

    // Used by the generated serializer; seenMask holds one bit per decoded field.
    public TapThemisData(int seenMask, String str, int codeValue, long lengthValue, SerializationConstructorMarker marker) {
        // The required-field mask is 0 because every element is optional, so this check never
        // throws.
        if ((seenMask & 0) != 0) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 0, serializer.INSTANCE.getDescriptor());
        }
        // Each field takes the decoded value only when its bit is set. Example: mask 5, with data
        // and length read, leaves code at -1 whatever codeValue held.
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
        // All three mask bits are set, so the passed zeros are discarded and the result is (null,
        // -1, -1).
        this(null, 0, 0, 7, null);
    }

    /**
     * Returns null when data was absent or defaulted.
     */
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
        // areEqual counts two null data values as equal.
        if (!Intrinsics.areEqual(this.data, tapThemisData.data)) {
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
        // Standard 31-multiplier combination over data, code and length. Example: the default
        // (null, -1, -1) gives (0*31 + -1)*31 + Long.hashCode(-1) = -31 + 0 = -31, since -1L folds
        // to 0.
        return (((result * 31) + this.code) * 31) + Long.hashCode(this.length);
    }

    @Override
    public String toString() {
        // The default instance prints TapThemisData(data=null, code=-1, length=-1).
        return "TapThemisData(data=" + this.data + ", code=" + this.code + ", length=" + this.length + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<TapThemisData> serializer() {
            return serializer.INSTANCE;
        }
    }

    /**
     * Stateless singleton; its descriptor is built once in the static block below.
     */
    public static final class serializer implements GeneratedSerializer<TapThemisData> {
        public static final serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        private serializer() {
        }

        static {
            serializer serializer = new serializer();
            INSTANCE = serializer;
            // The count 3 must match the three addElement calls. Their order fixes the indices
            // used by writeSelf and deserialize.
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("com.taptap.sdk.gid.internal.bean.TapThemisData", serializer, 3);
            // True marks each element optional. Indices 0, 1 and 2 map to mask bits 1, 2 and 4 in
            // deserialize and the marker constructor.
            generatedDescriptor.addElement("data", true);
            generatedDescriptor.addElement("code", true);
            generatedDescriptor.addElement("length", true);
            descriptor = generatedDescriptor;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // Order follows element indices; only data is wrapped as nullable because code and
            // length are primitives.
            return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), IntSerializer.INSTANCE, LongSerializer.INSTANCE};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, TapThemisData value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor descriptor2 = getDescriptor();
            // beginStructure and endStructure must pair around writeSelf.
            CompositeEncoder compositeEncoder = encoder.beginStructure(descriptor2);
            TapThemisData.writeSelf(value, compositeEncoder, descriptor2);
            compositeEncoder.endStructure(descriptor2);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // No type parameters, so the library default applies.
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public TapThemisData deserialize(Decoder decoder) {
            String dataValue;
            long lengthValue;
            int codeValue;
            int seenMask;
            int readCode;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(descriptor2);
            // When decodeSequentially() is true, all three elements are read in index order and
            // the mask is 7, so no default is applied.
            if (compositeDecoder.decodeSequentially()) {
                dataValue = compositeDecoder.decodeNullableSerializableElement(descriptor2, 0, StringSerializer.INSTANCE, null);
                // Held in readCode and moved to codeValue after the branch, since only this path
                // returns at the end.
                readCode = compositeDecoder.decodeIntElement(descriptor2, 1);
                lengthValue = compositeDecoder.decodeLongElement(descriptor2, 2);
                seenMask = 7;
            } else {
                // These starting values matter only if a bit stays clear, and then the constructor
                // replaces them with defaults. Example: input holding only code 3 gives mask 2,
                // and so (null, 3, -1).
                lengthValue = 0;
                dataValue = null;
                int decodedMask = 0;
                int decodedCode = 0;
                boolean reading = true;
                while (reading) {
                    int index = compositeDecoder.decodeElementIndex(descriptor2);
                    // -1 ends reading and unknown indices throw UnknownFieldException. A repeated
                    // index replaces the value read before it.
                    if (index == -1) {
                        reading = false;
                    } else if (index == 0) {
                        // The value read so far is passed as the previous value for the nullable
                        // string.
                        dataValue = compositeDecoder.decodeNullableSerializableElement(descriptor2, 0, StringSerializer.INSTANCE, dataValue);
                        decodedMask |= 1;
                    } else if (index == 1) {
                        decodedCode = compositeDecoder.decodeIntElement(descriptor2, 1);
                        decodedMask |= 2;
                    } else if (index == 2) {
                        lengthValue = compositeDecoder.decodeLongElement(descriptor2, 2);
                        decodedMask |= 4;
                    } else {
                        throw new UnknownFieldException(index);
                    }
                }
                codeValue = decodedCode;
                seenMask = decodedMask;
                // Both paths call endStructure on the decoder before building the result.
                compositeDecoder.endStructure(descriptor2);
                return new TapThemisData(seenMask, dataValue, codeValue, lengthValue, null);
            }
            // The sequential path rejoins here, with seenMask already 7 from above.
            codeValue = readCode;
            compositeDecoder.endStructure(descriptor2);
            return new TapThemisData(seenMask, dataValue, codeValue, lengthValue, null);
        }
    }
}
