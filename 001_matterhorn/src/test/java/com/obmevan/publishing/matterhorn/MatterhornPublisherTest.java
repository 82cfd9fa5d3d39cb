package com.obmevan.publishing.matterhorn;

import com.obmevan.publishing.matterhorn.vos.MatterhornMediaPackage;
import com.obmevan.publishing.matterhorn.vos.Series;
import com.obmevan.publishing.matterhorn.vos.WorkflowDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import opencast.OpencastServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MatterhornPublisherTest {
    @TempDir
    static Path data;
    static OpencastServer server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        for (String file : new String[] { "series.xml", "definitions.xml" }) {
            Files.copy(Path.of("../stubs/data", file), data.resolve(file));
        }
        server = new OpencastServer(0, "admin", "opencast", data);
        url = "http://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void createsMediaPackageWithCatalog() throws Exception {
        MatterhornMediaPackage mediaPackage = new MatterhornPublisher(url, "admin", "opencast")
                .createMediaPackage(new DCCatalogBuilder().set("title", "Lecture 1").build());
        assertNotNull(mediaPackage.getId());
        assertEquals("Lecture 1", mediaPackage.getTitle());
        assertTrue(mediaPackage.toString().contains("dublincore/episode"));
    }

    @Test
    void uploadsTracksAndIngestsWithWorkflow() throws Exception {
        MatterhornPublisher publisher = new MatterhornPublisher(url, "admin", "opencast");
        MatterhornMediaPackage mediaPackage = publisher.createMediaPackage(new DCCatalogBuilder().set("title", "Lecture 2").build());
        MatterhornPublisher.Ingester ingester = publisher.newIngester(mediaPackage);
        byte[] content = new byte[300_000];
        new java.util.Random(1).nextBytes(content);
        File presenter = Files.write(data.resolve("presenter.mp4"), content).toFile();
        File slides = Files.write(data.resolve("slides.mp4"), "slides".getBytes()).toFile();
        AtomicLong written = new AtomicLong();
        ingester.addTrack("presenter/source", presenter, progress -> written.set(progress.getBytesWritten()));
        ingester.addTrack("presentation/source", slides, progress -> { });
        ingester.ingest("fast");

        assertEquals(presenter.length(), written.get());
        Path stored = data.resolve("ingest").resolve(mediaPackage.getId());
        assertArrayEquals(content, Files.readAllBytes(stored.resolve("presenter/source/presenter.mp4")));
        assertEquals("slides", Files.readString(stored.resolve("presentation/source/slides.mp4")));
        assertTrue(server.getIngests().contains("Ingested " + mediaPackage.getId() + " title=\"Lecture 2\" isPartOf=\"null\" creator=\"null\""
                + " workflow=fast track presenter/source 300000 bytes track presentation/source 6 bytes"), server.getIngests().toString());
    }

    @Test
    void listsSeries() throws Exception {
        List<Series> series = new MatterhornPublisher(url, "admin", "opencast").getSeries();
        assertEquals(List.of(new Series("physics-101", "Physics 101"), new Series("history-201", "History 201")), series);
    }

    @Test
    void listsWorkflowDefinitionsWithOperations() throws Exception {
        List<WorkflowDefinition> definitions = new MatterhornPublisher(url, "admin", "opencast").getWorkflowDefinitions();
        assertEquals(2, definitions.size());
        WorkflowDefinition fast = definitions.get(0);
        assertEquals("fast", fast.getId());
        assertEquals(List.of("upload", "schedule"), fast.getTags());
        assertTrue(fast.isPublished());
        assertEquals("<input id=\"publish\" type=\"checkbox\"/>", fast.getConfigurationPanel());
        assertEquals(List.of(new WorkflowDefinition.Operation("inspect", "Inspecting the media", Map.of("overwrite", "false")),
                new WorkflowDefinition.Operation("publish-engage", "Publishing to the player",
                        Map.of("source-flavors", "*/source", "check-availability", "true"))), fast.getOperations());
        assertFalse(definitions.get(1).isPublished());
    }

    @Test
    void wrongPasswordIsUnauthorized() throws Exception {
        MatterhornPublisher publisher = new MatterhornPublisher(url, "admin", "wrong");
        assertThrows(MatterhornException.Unauthorized.class, publisher::createMediaPackage);
    }
}
