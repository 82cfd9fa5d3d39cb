package com.obmevan.publishing.matterhorn;

import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.exceptions.PublishingAuthenticationException;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import opencast.OpencastServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

class MatterhornPublisherPluginTest {
    @TempDir
    static Path data;
    static OpencastServer server;
    final MatterhornPublisherPlugin plugin = new MatterhornPublisherPlugin();

    @BeforeAll
    static void startServer() throws Exception {
        Files.copy(Path.of("../stubs/data/series.xml"), data.resolve("series.xml"));
        Files.copy(Path.of("../stubs/data/definitions.xml"), data.resolve("definitions.xml"));
        server = new OpencastServer(0, "admin", "opencast", data);
    }

    MatterhornPublisherPlugin.MatterhornPublishingProcessor make(String password, String settings) {
        String url = "http://localhost:" + server.getPort();
        return (MatterhornPublisherPlugin.MatterhornPublishingProcessor) plugin.make(new StringMimeType(
                "{\"url\":\"" + url + "\",\"username\":\"admin\",\"password\":\"" + password + "\"" + settings + "}", "application/json"));
    }

    /** Uploads a program video named main and a video per source ID; gives "flavor=video" per registration. */
    String upload(String password, String settings, String sourceIds) throws Exception {
        List<Element> videos = new ArrayList<>();
        for (String id : ("main " + sourceIds).trim().split(" ")) {
            videos.add(new MediaAsset(Files.writeString(data.resolve(id), id).toFile(), id.equals("main") ? null : id));
        }
        MatterhornPublisherPlugin.MatterhornPublishingProcessor processor = make(password, settings);
        List<String> registered = new ArrayList<>();
        ProcessorOutput output = (id, element) -> registered.add(id + "=" + ((RemoteAsset) element).getAsset().getFile().getName());
        var field = processor.getClass().getDeclaredField("_processorOutput");
        field.setAccessible(true);
        field.set(processor, output);
        processor.process(new MediaPackage("Lecture", videos));
        return String.join(" ", registered);
    }

    @Test
    void optionsFormAndInvalidConfiguration() throws Exception {
        String options = plugin.getOptions().get().getContent();
        assertTrue(options.startsWith("{\"url\":{\"defaultValue\":null,\"format\":\"TEXT\",\"label\":\"URL\""), options);
        assertTrue(options.contains("\"primaryTrackFlavor\":{\"defaultValue\":\"presentation/source\""), options);
        Processor invalid = plugin.make(new StringMimeType("{not json", "application/json"));
        assertEquals("invalid configuration", assertThrows(IllegalStateException.class, () -> invalid.process(null)).getMessage());
    }

    @Test
    void servicesAnswerFromTheServer() {
        assertTrue(make("opencast", "").verifyCredentials().isSuccess());
        assertFalse(make("wrong", "").verifyCredentials().isSuccess());
        assertEquals("Physics 101", make("opencast", "").getSeries().get(0).getTitle());
        assertEquals("fast", make("opencast", "").getWorkflowDefinitions().get(0).getId());
    }

    @Test
    void uploadsCatalogTracksAndIngestsWithWorkflow() throws Exception {
        String registered = upload("opencast", ",\"seriesId\":\"physics-101\",\"presenter\":\"Ada\",\"workflowDefinitionId\":\"fast\"", "cam screen");
        assertEquals("primary/source=main presentation/source=cam presenter/source=screen", registered);
        String ingest = server.getIngests().get(server.getIngests().size() - 1);
        assertTrue(ingest.endsWith(" title=\"Lecture\" isPartOf=\"physics-101\" creator=\"Ada\" workflow=fast"
                + " track primary/source 4 bytes track presentation/source 3 bytes track presenter/source 6 bytes"), ingest);
        upload("opencast", ",\"workflowDefinitionId\":\"\"", "");
        assertTrue(server.getIngests().get(server.getIngests().size() - 1).endsWith(" workflow=(default) track presentation/source 4 bytes"));
        assertThrows(PublishingAuthenticationException.class, () -> upload("wrong", "", ""));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            ",\"primaryTrackFlavor\":\"presenter/source\" | cam | presenter/source=main presentation/source=cam",
            ",\"presenterSourceId\":\"__PRIMARY\",\"presentationSourceId\":\"screen\" | cam screen | presenter/source=main presentation/source=screen cam/source=cam",
            "| '' | presentation/source=main",
            "| cam | presentation/source=main presenter/source=cam",
            ",\"presenterSourceId\":\"cam\" | cam | presentation/source=main presenter/source=cam",
            ",\"presentationSourceId\":\"screen\" | screen | presenter/source=main presentation/source=screen",
            ",\"presenterSourceId\":\"cam\",\"presentationSourceId\":\"cam\" | cam | primary/source=main presentation/source=cam presenter/source=cam",
            "| a b c.d | primary/source=main presentation/source=a presenter/source=b c_d/source=c.d" })
    void flavorRules(String settings, String sourceIds, String registered) throws Exception {
        assertEquals(registered, upload("opencast", settings == null ? "" : settings, sourceIds));
    }
}
