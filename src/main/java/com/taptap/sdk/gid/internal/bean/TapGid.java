/*
 * Holds one nullable string id and carries a kotlinx.serialization serializer for it. Encoding
 * runs from serializer.serialize, which opens a structure, calls writeSelf to emit element 0 and
 * closes it. Decoding reads element 0 either in sequence or by index and records a seen-bit mask.
 * The mask goes to the marker constructor, which throws when id never arrived. The id element is
 * required but may hold null, so an input with id present as null decodes, while one without id
 * does not. Equality, hash and toString rest on id alone.
 */
package com.taptap.sdk.gid.internal.bean;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;

@Serializable
public final class TapGid {
    /**
     * Static singleton through which serializer() is reached; it is built with the marker
     * constructor of Companion.
     */
    public static final Companion Companion = new Companion(null);

    private final String id;

    /**
     * Writes index 0 even when id is null, because the element is not optional. The nullable
     * element call sends null through the encoder's null path. The output must already be opened
     * by beginStructure, as serialize does.
     */
    public static final void writeSelf(TapGid self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkNotNullParameter(self, "self");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(serialDesc, "serialDesc");
        output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer.INSTANCE, self.id);
    }

    // Used by the generated serializer; seenMask holds one bit per decoded field.
    public TapGid(int seenMask, String str, SerializationConstructorMarker marker) {
        // Bit 0 marks id as decoded. A mask without that bit is passed to
        // throwMissingFieldException along with the expected mask 1 and the descriptor.
        if (1 != (seenMask & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 1, serializer.INSTANCE.getDescriptor());
        }
        // The bit proves only that id was read, so str may still be null here.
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
        // areEqual treats two null ids as equal and otherwise compares with equals.
        if (!Intrinsics.areEqual(this.id, ((TapGid) other).id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.id;
        // A null id hashes to 0, so two instances holding null match both here and in equals.
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public String toString() {
        // For example, id "abc" prints TapGid(id=abc) and a null id prints TapGid(id=null).
        return "TapGid(id=" + this.id + ")";
    }

    /**
     * Stateless singleton whose descriptor is built once in the static block and shared by
     * serialize and deserialize.
     */
    public static final class serializer implements GeneratedSerializer<TapGid> {
        public static final serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        static {
            serializer serializer = new serializer();
            INSTANCE = serializer;
            // The element count 1 must match the number of addElement calls below. Index 0 is id.
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("com.taptap.sdk.gid.internal.bean.TapGid", serializer, 1);
            // Passing false makes id non-optional, which is why the marker constructor demands bit
            // 0.
            generatedDescriptor.addElement("id", false);
            descriptor = generatedDescriptor;
        }

        private serializer() {
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // The array order must follow element indices; the nullable wrapper lets a null id be
            // encoded and decoded.
            return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, com.taptap.sdk.gid.internal.bean.TapGid value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor descriptor2 = getDescriptor();
            // beginStructure and endStructure must pair around writeSelf, or the encoder is left
            // inside an open structure.
            CompositeEncoder compositeEncoder = encoder.beginStructure(descriptor2);
            TapGid.writeSelf(value, compositeEncoder, descriptor2);
            compositeEncoder.endStructure(descriptor2);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // The class has no type parameters, so the library default is used.
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public com.taptap.sdk.gid.internal.bean.TapGid deserialize(Decoder decoder) {
            String str;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor2 = getDescriptor();
            CompositeDecoder compositeDecoder = decoder.beginStructure(descriptor2);
            // Starts at 1 so the loop below runs. When decodeSequentially() is true it stays 1,
            // because id is read directly.
            int seenMask = 1;
            if (compositeDecoder.decodeSequentially()) {
                // The sequential path assumes the format supplies every element in index order, so
                // no index loop or mask tracking is needed.
                str = compositeDecoder.decodeNullableSerializableElement(descriptor2, 0, StringSerializer.INSTANCE, null);
            } else {
                str = null;
                int decodedMask = 0;
                while (seenMask != 0) {
                    int index = compositeDecoder.decodeElementIndex(descriptor2);
                    // Index -1 ends the loop. Any index other than 0 throws UnknownFieldException
                    // with that index.
                    if (index == -1) {
                        seenMask = 0;
                    } else if (index == 0) {
                        // The value read so far is passed as the previous value, and a repeated id
                        // replaces it.
                        str = compositeDecoder.decodeNullableSerializableElement(descriptor2, 0, StringSerializer.INSTANCE, str);
                        decodedMask |= 1;
                    } else {
                        throw new UnknownFieldException(index);
                    }
                }
                // Example: input that yields -1 at once leaves decodedMask 0, so the constructor
                // throws a missing-field exception for id.
                seenMask = decodedMask;
            }
            // The structure is closed before construction, so a missing-field exception is raised
            // only after the decoder has finished the object.
            compositeDecoder.endStructure(descriptor2);
            return new com.taptap.sdk.gid.internal.bean.TapGid(seenMask, str, null);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<com.taptap.sdk.gid.internal.bean.TapGid> serializer() {
            // Returns the same shared instance on every call.
            return serializer.INSTANCE;
        }
    }
}
