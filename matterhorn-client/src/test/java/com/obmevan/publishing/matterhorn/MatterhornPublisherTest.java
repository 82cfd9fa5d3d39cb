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
    static MatterhornPublisher publisher;

    @BeforeAll
    static void startServer() throws Exception {
        Files.copy(Path.of("../stubs/data/series.xml"), data.resolve("series.xml"));
        Files.copy(Path.of("../stubs/data/definitions.xml"), data.resolve("definitions.xml"));
        server = new OpencastServer(0, "admin", "opencast", data);
        publisher = new MatterhornPublisher("http://localhost:" + server.getPort(), "admin", "opencast");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void uploadsTracksAndIngestsWithWorkflow() throws Exception {
        MatterhornMediaPackage mediaPackage = publisher.createMediaPackage(new DCCatalogBuilder().set("title", "Lecture").build());
        MatterhornPublisher.Ingester ingester = publisher.newIngester(mediaPackage);
        byte[] content = new byte[300_000];
        content[299_999] = 7;
        File presenter = Files.write(data.resolve("presenter.mp4"), content).toFile();
        File slides = Files.write(data.resolve("slides.mp4"), "slides".getBytes()).toFile();
        AtomicLong written = new AtomicLong();
        ingester.addTrack("presenter/source", presenter, progress -> written.set(progress.getBytesWritten()));
        ingester.addTrack("presentation/source", slides, progress -> { });
        ingester.ingest("fast");

        assertEquals(300_000, written.get());
        Path stored = data.resolve("ingest").resolve(mediaPackage.getId());
        assertArrayEquals(content, Files.readAllBytes(stored.resolve("presenter/source/presenter.mp4")));
        assertTrue(server.getIngests().get(0).endsWith("workflow=fast track presenter/source 300000 bytes track presentation/source 6 bytes"));
    }

    @Test
    void listsSeries() {
        assertEquals(List.of(new Series("physics-101", "Physics 101"), new Series("history-201", "History 201")), publisher.getSeries());
    }

    @Test
    void listsWorkflowDefinitions() {
        List<WorkflowDefinition> definitions = publisher.getWorkflowDefinitions();
        assertEquals(List.of(new WorkflowDefinition("fast", "Fast publishing", List.of("upload", "schedule"), "Publishes the tracks as they are.",
                true, "<input id=\"publish\"/>", List.of(new WorkflowDefinition.Operation("inspect", "Inspecting the media", Map.of("overwrite", "false")),
                        new WorkflowDefinition.Operation("publish-engage", "Publishing to the player", Map.of("source-flavors", "*/source"))))),
                definitions.subList(0, 1));
        assertFalse(definitions.get(1).isPublished());
    }
}
