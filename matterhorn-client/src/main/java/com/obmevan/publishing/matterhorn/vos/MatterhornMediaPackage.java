/*
 * Wraps a media package's XML structure, which supplies the id and the toString text, together
 * with a Dublin Core episode metadata document behind the title accessors. setTitle rebuilds an
 * empty metadata root when none is set, and getTitle then just returns null.
 */
package com.obmevan.publishing.matterhorn.vos;

import com.obmevan.publishing.matterhorn.MatterhornPublisher;
import com.obmevan.share.utils.json.parsing.XMLUtilities;

import org.jdom2.Document;
import org.jdom2.Element;

public class MatterhornMediaPackage
{
	@SuppressWarnings("UnusedDeclaration")
	private Document _structure;

	private Document _episodeMetadata;

	/**
	 * Starts with an empty dublincore root in the DC namespace, so setTitle has a root to write
	 * into.
	 */
	public MatterhornMediaPackage(Document structure)
	{
		this(structure, createEmptyEpisodeMetadata());
	}

	public MatterhornMediaPackage(Document structure, Document episodeMetadata)
	{
		_structure        = structure;
		_episodeMetadata  = episodeMetadata;
	}

	public String getId()
	{
		return _structure.getRootElement().getAttributeValue("id");
	}

	public Document getEpisodeMetadata()
	{
		return _episodeMetadata;
	}

	public void setEpisodeMetadata(Document episodeMetadata)
	{
		_episodeMetadata = episodeMetadata;
	}

	public void setTitle(String value)
	{
		if (_episodeMetadata == null)
			_episodeMetadata = createEmptyEpisodeMetadata();
		
		// Matches by local name only, so an existing title in any namespace is reused, and among
		// several the last one wins; a new title is appended in DC_TERMS.
		Element titleElement = null;
		for (Object child : _episodeMetadata.getRootElement().getContent())
		{
			if (child instanceof Element) {
				Element element = (Element) child;
				if (element.getName().equals("title"))
					titleElement = element;
			}
		}
		
		if (titleElement == null) {
			titleElement = new Element("title", MatterhornPublisher.Namespaces.DC_TERMS);
			_episodeMetadata.getRootElement().addContent(titleElement);
		}
		
		titleElement.setText(value);
	}

	public String getTitle()
	{
		if (_episodeMetadata == null)
			return null;
		
		// Returns null when the root has no title child in the DC_TERMS namespace.
		return _episodeMetadata.getRootElement().getChildText(
				"title",
				MatterhornPublisher.Namespaces.DC_TERMS);
	}

	@Override
	public String toString()
	{
		return XMLUtilities.getStringFromXMLDocument(_structure);
	}

	private static Document createEmptyEpisodeMetadata()
	{
		return new Document(new Element("dublincore", MatterhornPublisher.Namespaces.DC));
	}
}
