// Does the publishing host's part, and no more: loads the plug-in and runs one of its jobs.
package example;

import com.obmevan.publishing.matterhorn.MatterhornPublisherPlugin;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Main {
    public static void main(String[] args) throws Exception {
        MatterhornPublisherPlugin plugin = new MatterhornPublisherPlugin();
        plugin.onLoad(new File("."));
        if (args[0].equals("options")) {
            System.out.println("ID: " + plugin.getID());
            System.out.println("Title: " + MatterhornPublisherPlugin.class.getAnnotation(Processor.Factory.Info.class).title());
            System.out.println("Type: " + plugin.getType() + ", input interests: " + plugin.getInputInterests());
            System.out.println("Options: " + plugin.getOptions().get().getContent());
            return;
        }
        StringMimeType configuration = new StringMimeType(Files.readString(Path.of(args[0])), "application/json");
        if (!plugin.verify(configuration)) {
            System.out.println("The configuration doesn't parse: the plug-in gives its INVALID processor.");
        }
        Processor processor = plugin.make(configuration);
        if (args[1].equals("upload")) {
            List<Element> elements = new ArrayList<>();
            elements.add(new MediaAsset(new File(args[3]), null));
            for (int i = 4; i < args.length; i++) {
                String[] sourceAndVideo = args[i].split("=", 2);
                elements.add(new MediaAsset(new File(sourceAndVideo[1]), sourceAndVideo[0]));
            }
            ProcessorOutput output = (id, element) -> System.out.println("Registered " + id + ": " + ((RemoteAsset) element).getAsset().getFile());
            for (Field field : processor.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Processor.Inject.Output.class)) {
                    field.set(processor, output);
                } else if (field.isAnnotationPresent(Processor.Inject.Logger.class)) {
                    field.set(processor, Logger.getLogger("example"));
                }
            }
            try {
                processor.process(new MediaPackage(args[2], elements));
                System.out.println("Published \"" + args[2] + "\"");
            } catch (RuntimeException exception) {
                System.out.println("Publishing failed: " + exception);
            }
            return;
        }
        for (Method method : processor.getClass().getMethods()) {
            Processor.Factory.Service service = method.getAnnotation(Processor.Factory.Service.class);
            if (service != null && service.name().equals(args[1])) {
                System.out.println(method.invoke(processor));
            }
        }
    }
}
