package com.torbeto.couple

import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test runs logged in, against the backend stand-in serving its own copy of the sample data. */
@RunWith(RobolectricTestRunner::class)
abstract class WidgetTestBase {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var data: Path
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        data = folder.root.toPath()
        WidgetHost.SAMPLE_DATA.toFile().copyRecursively(data.toFile())
        backend = WidgetHost.startBackend(data)
        WidgetHost.login(WidgetHost.TOKEN)
    }

    @After
    fun stopBackend() {
        // Lets the updates still under way land in this test rather than the next.
        WidgetHost.settle(300)
        backend.stop()
    }

    /**
     * Sets fields of the answer that the endpoint's file holds; a null value removes the field.
     * The updates under way land first, so that an earlier answer can't overwrite this one's.
     */
    fun answer(endpoint: String, vararg fields: Pair<String, Any?>) {
        WidgetHost.settle()
        val file = data.resolve("$endpoint.json")
        val json = JsonParser.parseString(Files.readString(file)).asJsonObject
        val gson = Gson()
        fields.forEach { (name, value) -> if (value == null) json.remove(name) else json.add(name, gson.toJsonTree(value)) }
        Files.writeString(file, gson.toJson(json))
    }

    /** The requests that the stand-in received whose path starts so. */
    fun requests(path: String) = backend.requests().filter { it.substringAfter(' ').startsWith(path) }
}
