package com.dalsaLix.fork.enums

import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider

enum class TemplatesSortingType : IDefaultProvider {
	DATE,
	NAME,
	USAGE;

	override val default: TemplatesSortingType get() = DATE
}
