package kr.co.sysavan.sspermission.ui

/**
 * Immutable set of layout ids for a section. Only itemResourceId is mandatory; every other id
 * stays null unless its builder setter was called.
 */
class SectionParameters private constructor(builder: Builder) {
	val headerResourceId: Int?
	val footerResourceId: Int?
	val itemResourceId: Int
	val loadingResourceId: Int?
	val failedResourceId: Int?
	val emptyResourceId: Int?

	init {
		// Values are copied once, so later changes to the builder do not affect this instance.
		headerResourceId = builder.headerResourceId
		footerResourceId = builder.footerResourceId
		itemResourceId = builder.itemResourceId
		loadingResourceId = builder.loadingResourceId
		failedResourceId = builder.failedResourceId
		emptyResourceId = builder.emptyResourceId
	}

	/**
	 * The builder class to instantiate a [SectionParameters].
	 *
	 */
	class Builder(val itemResourceId: Int) {

		/**
		 * These optional ids stay null until their setter is called, and build() passes null
		 * through unchanged.
		 */
		var headerResourceId: Int? = null
		var footerResourceId: Int? = null
		var loadingResourceId: Int? = null
		var failedResourceId: Int? = null
		var emptyResourceId: Int? = null

		/**
		 * Sets the layout resource id of the header in the section, and it is optional.
		 *
		 * @param headerResourceId the resource id
		 * @return the [Builder], for chaining
		 */
		fun headerResourceId(headerResourceId: Int): Builder {
			this.headerResourceId = headerResourceId
			return this
		}

		/**
		 * Sets the layout resource id of the footer in the section, and it is optional.
		 *
		 * @param footerResourceId the resource id
		 * @return the [Builder], for chaining
		 */
		fun footerResourceId(footerResourceId: Int): Builder {
			this.footerResourceId = footerResourceId
			return this
		}

		/**
		 * Sets the layout resource id of the loading state, and it is optional.
		 *
		 * @param loadingResourceId the resource id
		 * @return the [Builder], for chaining
		 */
		fun loadingResourceId(loadingResourceId: Int): Builder {
			this.loadingResourceId = loadingResourceId
			return this
		}

		/**
		 * Sets the layout resource id of the failed state, and it is optional.
		 *
		 * @param failedResourceId the resource id
		 * @return the [Builder], for chaining
		 */
		fun failedResourceId(failedResourceId: Int): Builder {
			this.failedResourceId = failedResourceId
			return this
		}

		/**
		 * Sets the layout resource id of the empty state, and it is optional.
		 *
		 * @param emptyResourceId the resource id
		 * @return the [Builder], for chaining
		 */
		fun emptyResourceId(emptyResourceId: Int): Builder {
			this.emptyResourceId = emptyResourceId
			return this
		}

		/**
		 * Builds the [SectionParameters].
		 *
		 * @return the [SectionParameters] built
		 */
		fun build(): SectionParameters {
			// Each call creates a new instance from the builder's current values, so one builder
			// can produce several parameter sets.
			return SectionParameters(this)
		}
	}
}
