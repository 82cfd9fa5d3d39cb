/*
 * Supplies an Opencast publishing processor. The factory parses a JSON configuration into
 * MatterhornConfig and builds a MatterhornPublishingProcessor, or falls back to the INVALID
 * option's processor when parsing fails. On upload, the processor first creates a remote media
 * package from a Dublin Core catalog. It then maps the input's primary and source videos to track
 * flavors and uploads each one as a track, reporting byte progress. Finally it ingests the
 * package, using a workflow only when one is configured. Each uploaded track is registered as a
 * remote asset keyed by its flavor.
 */
package com.obmevan.publishing.matterhorn;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.Publisher;
import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.exceptions.PublishingAuthenticationException;
import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.vos.AuthenticationResult;
import com.obmevan.publishing.matterhorn.vos.MatterhornMediaPackage;
import com.obmevan.publishing.matterhorn.vos.Series;
import com.obmevan.publishing.matterhorn.vos.WorkflowDefinition;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.experimental.Accessors;
import net.xeoh.plugins.base.annotations.PluginImplementation;

@PluginImplementation
@Processor.Factory.Info(title = "Opencast")
public class MatterhornPublisherPlugin implements Processor.Factory {

	public static final String NAME = MatterhornPublisherPlugin.class.getName();
	private static final Logger LOGGER = Logger.getLogger(MatterhornPublisherPlugin.NAME);
	private static final String PRESENTER_SOURCE_FLAVOR = "presenter/source";
	private static final String PRESENTATION_SOURCE_FLAVOR = "presentation/source";
	private static final String PRIMARY_SOURCE_FLAVOR = "primary/source";
	private static final String DEFAULT_SINGLE_TRACK_FLAVOR = PRESENTATION_SOURCE_FLAVOR;
	private static final String PRIMARY_SOURCE_ID = "__PRIMARY";
	/**
	 * Turns the option form built in getOptions into the string returned to the caller.
	 */
	private final Element.Serializer _serializer = new Element.Serializer.Default();

	@Override
	public String getID() {
		return NAME;
	}

	public void onLoad(File directory) {
		LOGGER.log(Level.INFO, "Matterhorn Plugin loaded from [{0}]", directory);
	}

	public boolean verify(StringMimeType configuration) {
		// A configuration counts as valid as soon as its content parses into MatterhornConfig; no
		// field, not even the URL, is checked here.
		MatterhornConfig config = JSON.JSON.parse(configuration.getContent(), MatterhornConfig.class).or(null);
		return config != null;
	}

	@Override
	public Processor make(StringMimeType configuration, String... props) {
		if(!verify(configuration)) {
			return Processor.Factory.Option.INVALID.make(configuration, props);
		}

		MatterhornConfig config = JSON.JSON.parse(configuration.getContent(), MatterhornConfig.class).or(null);
		if(config == null) {
			return Processor.Factory.Option.INVALID.make(configuration, props);
		}
		
		// The processor keeps this config for its whole life, so every client it builds uses the
		// same URL, username and password.
		return new MatterhornPublishingProcessor(config);
	}

	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	/**
	 * Builds the settings form as an ElementMap, serializes it, and returns it as an already
	 * completed future; parentOutputs is not read.
	 */
	public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
		ElementMap options = new ElementMap();

		options.put("url", new TextElement("URL", null, TextElement.FORMAT.TEXT));
		options.put("username", new TextElement("Username", "opencast_system_account", TextElement.FORMAT.TEXT));
		options.put("password", new TextElement("Password", null, TextElement.FORMAT.TEXT));
		
		/* Optional settings */
		options.put("seriesId", new TextElement("Series ID", "", TextElement.FORMAT.TEXT));
		options.put("presenter", new TextElement("Presenter", "", TextElement.FORMAT.TEXT));
		// Unlike the config field, this form default is not null. A config holding it makes
		// getPrimaryCopyFlavor return it at once, without looking at the source videos.
		options.put("primaryTrackFlavor", new TextElement("Flavor of primary track", DEFAULT_SINGLE_TRACK_FLAVOR, TextElement.FORMAT.TEXT));
		options.put("presenterSourceId", new TextElement("Presenter Source ID", "", TextElement.FORMAT.TEXT));
		options.put("presentationSourceId", new TextElement("Presentation Source ID", "", TextElement.FORMAT.TEXT));
		options.put("workflowDefinitionId", new TextElement("Workflow Definition ID", "", TextElement.FORMAT.TEXT));
		return Futures.immediateFuture(_serializer.mapToString(options).get());
	}

	public List<Element.TYPE> getInputInterests() {
		// The processor consumes assets and metadata and declares no output element types.
		return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA);
	}

	public List<Element.TYPE> getOutputInterests() {
		return Collections.EMPTY_LIST;
	}

	@Data
	@Accessors(prefix = "_")
	private static class MatterhornConfig {
		private String _pluginID;
		private String _url;
		private String _username = "opencast_system_account";
		private String _password;
		
		/**
		 * ID of the source to use as the presenter video in the ingested media package
		 */
		private String _presenterSourceId = null;
		
		/**
		 * ID of the source to use as the presentation video in the ingested media package (in addition to the presenter video)
		 */
		private String _presentationSourceId = null;
		
		private String _primaryTrackFlavor = null;
		
		private String _seriesId = null;
		
		private String _workflowDefinitionId = null;
		private String _presenter = null;

		// The type is always INTEGRATION; set values are ignored.
		public Processor.TYPE getType() {
			return Processor.TYPE.INTEGRATION;
		}

		public void setType(Processor.TYPE type) {}
	}
	
	/**
	 * Publisher subclass created per configuration. Its output and logger fields are filled by the
	 * framework through the Inject annotations; _logger falls back to the plugin's static logger.
	 */
	public class MatterhornPublishingProcessor extends Publisher {
		private MatterhornConfig _config;
		
		@Processor.Inject.Output
		private ProcessorOutput _processorOutput;
		
		@Processor.Inject.Logger
		private Logger _logger = LOGGER;
		/**
		 * Memoized so upload builds its client at most once and then reuses it. The service
		 * methods below call makeClient directly and get a new client on every call.
		 */
		private Supplier<MatterhornPublisher> _client = Suppliers.memoize(() -> makeClient());
		
		MatterhornPublishingProcessor(MatterhornConfig config) {
			super(MatterhornPublisherPlugin.NAME);
			_config = config;
		}
		
		@Processor.Factory.Service(name = "verifyCredentials")
		public AuthenticationResult verifyCredentials() {
			try {
				// Credentials are tested by actually creating a media package on the server. Any
				// exception, including a malformed URL wrapped by makeClient, becomes a failed
				// AuthenticationResult instead of propagating.
				makeClient().createMediaPackage();
				return AuthenticationResult.success();
				
			} catch(Exception exception) {
				return AuthenticationResult.fromException(exception);
			}
		}
		
		@Processor.Factory.Service(name = "getSeries")
		public List<Series> getSeries() {
			return makeClient().getSeries();
		}
		
		@Processor.Factory.Service(name = "getWorkflowDefinitions")
		public List<WorkflowDefinition> getWorkflowDefinitions() {
			return makeClient().getWorkflowDefinitions();
		}
		
		private MatterhornPublisher makeClient() {
			try {
				return new MatterhornPublisher(_config.getUrl(), _config.getUsername(), _config.getPassword());
				
			} catch(MalformedURLException exception) {
				// Wraps the checked exception so makeClient can serve as a Supplier and be called
				// from methods without a throws clause.
				throw new RuntimeException(exception);
			}
		}
		
		@Override
		public void upload() {
			try {
				MatterhornPublisher publisher = _client.get();
				MediaPackage inputMediaPackage = getInputMediaPackage();
				// Title is always set; series (isPartOf) and presenter (creator) are added only
				// when configured as non-empty strings.
				DCCatalogBuilder dcBuilder = new DCCatalogBuilder().set("title", inputMediaPackage.getTitle());
				if(!Strings.isNullOrEmpty(_config.getSeriesId())) {
					dcBuilder.set("isPartOf", _config.getSeriesId());
				}
				if(!Strings.isNullOrEmpty(_config.getPresenter())) {
					dcBuilder.set("creator", _config.getPresenter());
				}
				MatterhornMediaPackage mediaPackage = publisher.createMediaPackage(dcBuilder.build());
				MatterhornPublisher.Ingester ingester = publisher.newIngester(mediaPackage);
				// Tracks upload in the map's insertion order: primary video first, then configured
				// sources, then the rest. Ingest starts only after every addTrack call has
				// returned.
				collectTracksForUpload(inputMediaPackage).forEach((flavor, asset) -> uploadFile(ingester, flavor, asset));
				// Null or empty, the option form's default, selects the ingest without a workflow.
				if(!Strings.isNullOrEmpty(_config.getWorkflowDefinitionId())) {
					getState().setMessage("Ingesting media package with workflow \"" + _config.getWorkflowDefinitionId() + "\"");
					ingester.ingest(_config.getWorkflowDefinitionId());
				} else {
					getState().setMessage("Ingesting media package");
					ingester.ingest();
				}

			} catch(MatterhornException.Unauthorized exception) {
				// An authorization failure anywhere in package creation, upload or ingest is
				// reported with the configured URL.
				throw new PublishingAuthenticationException(_config.getUrl(), exception);

			} catch(InterruptedException exception) {
				throw new RuntimeException(exception);
			}
		}
		
		private String uploadFile(MatterhornPublisher.Ingester ingester, String flavor, Asset asset) {
			// A missing asset uploads nothing and registers nothing.
			if(asset == null) {
				return null;
			}
			
			getState().setMessage("Uploading file " + asset.getFile().getName() + " with flavor " + flavor);
			try {
				// Progress callbacks forward the file and its bytes written so far to the
				// inherited progress tracking.
				ingester.addTrack(flavor, asset.getFile(), progress -> {
					updateProgress(progress.getFile(), progress.getBytesWritten());
				});
				
			} catch(InterruptedException exception) {
				// An interrupt during a track upload is surfaced as a cancellation, while an
				// interrupt caught in upload becomes a plain RuntimeException.
				throw new PublishingCanceledException("Publishing was canceled.", exception);
			}

			// The flavor doubles as the output entry ID. Flavors are unique keys of the track map,
			// so no two uploads in one run register under the same ID.
			String entryID = flavor;
			RemoteAsset remoteAsset = new RemoteAsset(asset)
					.setRemoteType("matterhorn")
					.setEntryID(entryID)
					.setCreationDate(new Date())
					.setUserId(_config.getUsername());
			
			remoteAsset.setName(flavor);
			_processorOutput.register(entryID, remoteAsset);
			return entryID;
		}
		
		private Map<String, MediaAsset> collectTracksForUpload(MediaPackage mediaPackage) {
			// Linked map so the upload order matches the order in which flavors are assigned
			// below.
			Map<String, MediaAsset> tracks = Maps.newLinkedHashMap();
			List<String> availableStandardFlavors = Lists.newArrayList(PRESENTATION_SOURCE_FLAVOR, PRESENTER_SOURCE_FLAVOR);
			MediaPackageOutputFinder finder = new MediaPackageOutputFinder(mediaPackage);
			Map<String, MediaAsset> sourceCopies = finder.getSourceVideos();
			String primaryCopyFlavor = getPrimaryCopyFlavor(mediaPackage);
			
			// The primary video, when the finder has one, claims its flavor before any source copy
			// does.
			finder.getPrimaryVideo().ifPresent(primaryVideo -> tracks.put(primaryCopyFlavor, primaryVideo));
			
			// Add specified tracks
			String presentationSourceId = !tracks.containsKey(PRESENTATION_SOURCE_FLAVOR) ? _config.getPresentationSourceId() : null;
			// As with the presentation ID above, a configured source ID is dropped (set to null)
			// when the primary video already holds that standard flavor. It is then neither placed
			// here nor skipped in the loop below.
			String presenterSourceId = !tracks.containsKey(PRESENTER_SOURCE_FLAVOR) ? _config.getPresenterSourceId() : null;
			
			if((presentationSourceId != null) && sourceCopies.containsKey(presentationSourceId)) {
				tracks.put(PRESENTATION_SOURCE_FLAVOR, sourceCopies.get(presentationSourceId));
			}
			
			if((presenterSourceId != null) && sourceCopies.containsKey(presenterSourceId)) {
				tracks.put(PRESENTER_SOURCE_FLAVOR, sourceCopies.get(presenterSourceId));
			}
			
			// What remains lists the standard flavors still free for unconfigured sources.
			availableStandardFlavors.removeAll(tracks.keySet());
			
			// Now add all other (unspecified) source tracks
			sourceCopies.forEach((sourceId, asset) -> {
				// Sources already placed under their configured standard flavor are not added a
				// second time.
				if(Objects.equal(sourceId, presenterSourceId) || Objects.equal(sourceId, presentationSourceId)) {
					return;
				}
				
				String sourceCopyFlavor = null;
				
				if(!availableStandardFlavors.isEmpty()) {
					// Each unconfigured source takes the first standard flavor still free. Once
					// both are used, the flavor is built from the source ID, e.g. a third source
					// "camC" gets createSafeID("camC") + "/source".
					sourceCopyFlavor = availableStandardFlavors.get(0);
				}
					
				if((sourceCopyFlavor == null) || !availableStandardFlavors.contains(sourceCopyFlavor)) {
					if(sourceCopyFlavor != null) {
						_logger.log(Level.WARNING, "Source flavor \"{0}\" is a standard flavor but it's not available (i.e. another track is using it), so generating a unique flavor for source copy \"{1}\"", new Object[] { sourceCopyFlavor, sourceId });
					}
					
					// Generate a unique flavor based on whatever ID was used for this specific source copy input.
					sourceCopyFlavor = StringUtilities.createSafeID(sourceId) + "/source";
				}
				
				// Removing the flavor just taken means the next source gets the next free one,
				// e.g. with no configured IDs, sources camA then camB get presentation/source then
				// presenter/source.
				availableStandardFlavors.remove(sourceCopyFlavor);
				tracks.put(sourceCopyFlavor, asset);
			});
			
			// Read-only view so the upload loop cannot change the mapping.
			return Collections.unmodifiableMap(tracks);
		}
		
		/**
		 * Picks the flavor for the primary video, trying in turn an explicit flavor, a "__PRIMARY"
		 * marker on a source ID, and finally the number of source videos. Example: one source
		 * "cam1" configured only as presenter gives presentation/source, so collectTracksForUpload
		 * then puts cam1 under presenter/source.
		 */
		private String getPrimaryCopyFlavor(MediaPackage mediaPackage) {
			if(_config.getPrimaryTrackFlavor() != null) {
				return _config.getPrimaryTrackFlavor();
			}
			
			if(PRIMARY_SOURCE_ID.equals(_config.getPresentationSourceId())) {
				return PRESENTATION_SOURCE_FLAVOR;
				
			} else if(PRIMARY_SOURCE_ID.equals(_config.getPresenterSourceId())) {
				return PRESENTER_SOURCE_FLAVOR;
			}
			
			// A new finder over the same package, separate from the one in collectTracksForUpload.
			Map<String, MediaAsset> sourceCopies = new MediaPackageOutputFinder(mediaPackage).getSourceVideos();
			
			if(sourceCopies.isEmpty()) {
				return PRESENTATION_SOURCE_FLAVOR;
			
			} else if(sourceCopies.size() == 1) {
				// One source configured as both presenter and presentation yields primary/source.
				// If it is only the presenter, the primary takes presentation/source, and vice
				// versa.
				if(sourceCopies.containsKey(_config.getPresenterSourceId())) {
					if(Objects.equal(_config.getPresenterSourceId(), _config.getPresentationSourceId())) {
						return PRIMARY_SOURCE_FLAVOR;
					}
					return PRESENTATION_SOURCE_FLAVOR;
				} else if(sourceCopies.containsKey(_config.getPresentationSourceId())) {
					return PRESENTER_SOURCE_FLAVOR;
				}
				return PRESENTATION_SOURCE_FLAVOR;
			}
			
			// Two or more source videos leave both standard flavors to the sources, so the primary
			// uses primary/source.
			return PRIMARY_SOURCE_FLAVOR;
		}
	}
}
