package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

// Every category row shares the same (unspecified) content type.
internal val NullContentType: (CategoryDto) -> Any? = { _ -> null }
