package kr.co.sysavan.sspermission.ui

/**
 * A section with only header, item and footer layouts. It rejects any loading, failed or empty
 * state layout.
 */
abstract class StatelessSection : Section {

	/**
	 * Constructs the [StatelessSection] with the content parameters of a section.
	 *
	 * @param sectionParameters the parameters to initialize a [StatelessSection]
	 */
	constructor(sectionParameters: SectionParameters) : super(sectionParameters) {

		// require throws IllegalArgumentException, so parameters built with any state id fail at
		// construction. These checks run only after the Section constructor has already received
		// the parameters.
		require(sectionParameters.loadingResourceId == null) { "Stateless section shouldn't have a loading state resource" }
		require(sectionParameters.failedResourceId == null) { "Stateless section shouldn't have a failed state resource" }
		require(sectionParameters.emptyResourceId == null) { "Stateless section shouldn't have an empty state resource" }

	}

	/**
	 * Constructs a [StatelessSection] with an item resource id.
	 *
	 * @param itemResourceId The layout resource id of the items in the section
	 */
	@Deprecated("Replaced by {@link #StatelessSection(SectionParameters)}")
	constructor(itemResourceId: Int) : this(SectionParameters.Builder(itemResourceId).build())

	/**
	 * Constructs a StatelessSection with a header resource id and an item resource id.
	 *
	 * @param headerResourceId The layout resource id of the header in the section
	 * @param itemResourceId The layout resource id of the items in the section
	 */
	@Deprecated("Replaced by {@link #StatelessSection(SectionParameters)}")
	constructor(headerResourceId: Int, itemResourceId: Int) : this(SectionParameters.Builder(itemResourceId).headerResourceId(headerResourceId).build())

	/**
	 * Constructs a StatelessSection with a header, a footer and an item resource id.
	 *
	 * @param headerResourceId The layout resource id of the header in the section
	 * @param footerResourceId The layout resource id of the footer in the section
	 * @param itemResourceId The layout resource id of the items in the section
	 */
	@Deprecated("Replaced by {@link #StatelessSection(SectionParameters)}")
	constructor(headerResourceId: Int, footerResourceId: Int, itemResourceId: Int) : this(SectionParameters.Builder(itemResourceId).headerResourceId(headerResourceId).footerResourceId(footerResourceId).build())

}
