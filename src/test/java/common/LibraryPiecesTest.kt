/*
 * Pins the behaviour of shared library classes: the TapGid and TapThemisData serializers, the
 * per-thread random source, ParameterHolder lookups and toString, Char.titlecase on special
 * letters, JsonConverter output, and TapEventBean's Java serialization, equality and ordering by
 * time.
 */
package common

import app.json.JsonConverter
import app.params.ParameterHolder
import app.params.ParameterHolderFactory
import app.random.RandomSource
import app.random.ThreadLocalRandomSource
import app.text.titlecase
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.gid.internal.bean.TapGid
import com.taptap.sdk.gid.internal.bean.TapThemisData
import json.JsonProvider
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Date
import java.util.Random
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun gidBeansRoundTrip() {
        // TapGid needs the id key but accepts a null value for it.
        val gid = TapGid.serializer.INSTANCE
        assertEquals("""{"id":"g1"}""", Json.encodeToString(gid, Json.decodeFromString(gid, """{"id":"g1"}""")))
        assertEquals("""{"id":null}""", Json.encodeToString(gid, Json.decodeFromString(gid, """{"id":null}""")))
        try {
            Json.decodeFromString(gid, "{}")
            throw AssertionError("missing id accepted")
        } catch (expected: MissingFieldException) {
        }

        val themis = TapThemisData.serializer.INSTANCE
        // A plain Json does not encode default values; since -1 code and length and null data are
        // dropped, those are the defaults, and decoding fills them back in.
        assertEquals("""{"data":"d"}""", Json.encodeToString(themis, TapThemisData("d", -1, -1)))
        assertEquals("""{"code":3,"length":5}""", Json.encodeToString(themis, TapThemisData(null, 3, 5)))
        assertEquals(TapThemisData("d", -1, -1), Json.decodeFromString(themis, """{"data":"d"}"""))
        // Key order in the input does not matter when decoding.
        assertEquals(TapThemisData(null, 3, 5), Json.decodeFromString(themis, """{"length":5,"code":3}"""))
        // JsonProvider.json writes default values, unlike a plain Json.
        assertEquals("""{"data":null,"code":-1,"length":-1}""", JsonProvider.json.encodeToString(themis, TapThemisData()))
    }

    @Test
    fun randomSourceKeepsOneRandomPerThread() {
        val source = RandomSource.getDefault() as ThreadLocalRandomSource
        // The same thread always gets the same Random, while another thread gets its own.
        assertSame(source.random, source.random)
        var other: Random? = null
        thread { other = source.random }.join()
        assertNotSame(source.random, other)
        // Over 200 draws, nextInt(3) stays within 0..2.
        repeat(200) { assertTrue(RandomSource.Companion.nextInt(3) in 0..2) }
    }

    @Test
    fun parametersTitlecaseAndJson() {
        val holder = ParameterHolder(mutableListOf<Any>(1, "a", "b"))
        // firstOfType returns the first element of the given type in list order, so "a" for String
        // and 1 for Number, and null when none matches.
        assertEquals("a", holder.firstOfType<String>(String::class))
        assertEquals(1, holder.firstOfType<Number>(Number::class))
        assertNull(holder.firstOfType<Date>(Date::class))
        assertEquals("DefinitionParameters[1, a, b]", holder.toString())
        assertEquals("DefinitionParameters[]", ParameterHolderFactory.createParameters().toString())

        // Titlecase can lengthen a letter: ß gives Ss and ŉ gives ʼN, while ǆ maps to the single
        // letter ǅ.
        assertEquals(listOf("A", "Ss", "\u02bcN", "\u01c5"), listOf('a', 'ß', '\u0149', '\u01c6').map { it.titlecase() })
        assertEquals("""{"a":1,"b":"x"}""", JsonConverter.INSTANCE.toJson(linkedMapOf("a" to 1, "b" to "x")))
    }

    @Test
    fun eventBeanSerializesHashesAndOrdersByTime() {
        val bean = TapEventBean("type", "name", JSONObject().put("k", 1))
        // A round trip through Java serialization keeps the type, name, UUID, time and the
        // properties' values.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(bean) } }.toByteArray()
        val copy = ObjectInputStream(bytes.inputStream()).readObject() as TapEventBean
        assertEquals(listOf(bean.eventType, bean.eventName, bean.eventUUID, bean.timeMillis), listOf(copy.eventType, copy.eventName, copy.eventUUID, copy.timeMillis))
        assertEquals(1, copy.properties.getInt("k"))
        // The copy compares equal and collapses into the same set entry, so equality and hash
        // agree across the round trip.
        assertEquals(0, bean.compareTo(copy))
        assertEquals(setOf(bean), setOf(bean, copy))
        // Sleeping 2 ms gives the later bean a larger timeMillis, so it sorts after both earlier
        // beans.
        Thread.sleep(2)
        val later = TapEventBean("type", "name", null)
        assertTrue(bean < later && later > copy)
    }
}
