/*
 * Catalogs the icons a filter can show, with each constant pairing an outlined drawable and its
 * filled counterpart. The enum holds only these two resource ids, and callers pick which one to
 * show. Declaration order fixes each ordinal and the order that values() returns. Inserting or
 * reordering constants therefore shifts every later ordinal and changes any list built from
 * values().
 */
package com.dalsaLix.fork.enums

import org.telegram.messenger.R

/**
 * Both fields are Android drawable resource ids. In every entry here they name the same base
 * drawable, once plain and once with the _filled suffix. A new constant therefore needs both a
 * fork_filter_icon_<name> drawable and a fork_filter_icon_<name>_filled drawable.
 */
enum class FilterIconType(
	val outlinedIcon: Int,
	val filledIcon: Int
) {
	GRID_2X2(R.drawable.fork_filter_icon_grid_2x2, R.drawable.fork_filter_icon_grid_2x2_filled),
	EYE(R.drawable.fork_filter_icon_eye, R.drawable.fork_filter_icon_eye_filled),
	USER(R.drawable.fork_filter_icon_user, R.drawable.fork_filter_icon_user_filled),
	USERS(R.drawable.fork_filter_icon_users, R.drawable.fork_filter_icon_users_filled),
	CHANNEL(R.drawable.fork_filter_icon_channel, R.drawable.fork_filter_icon_channel_filled),
	BOT(R.drawable.fork_filter_icon_bot, R.drawable.fork_filter_icon_bot_filled),
	LOCK(R.drawable.fork_filter_icon_lock, R.drawable.fork_filter_icon_lock_filled),
	CLOUD(R.drawable.fork_filter_icon_cloud, R.drawable.fork_filter_icon_cloud_filled),
	CROWN(R.drawable.fork_filter_icon_crown, R.drawable.fork_filter_icon_crown_filled),
	BEAR(R.drawable.fork_filter_icon_bear, R.drawable.fork_filter_icon_bear_filled),
	SUITCASE(R.drawable.fork_filter_icon_suitcase, R.drawable.fork_filter_icon_suitcase_filled),
	BELL(R.drawable.fork_filter_icon_bell, R.drawable.fork_filter_icon_bell_filled),
	WINEGLASS(R.drawable.fork_filter_icon_wineglass, R.drawable.fork_filter_icon_wineglass_filled),
	COMPUTER(R.drawable.fork_filter_icon_computer, R.drawable.fork_filter_icon_computer_filled),
	HOME(R.drawable.fork_filter_icon_home, R.drawable.fork_filter_icon_home_filled),
	HEART(R.drawable.fork_filter_icon_heart, R.drawable.fork_filter_icon_heart_filled),
	PLANE(R.drawable.fork_filter_icon_plane, R.drawable.fork_filter_icon_plane_filled),
	FLOWER(R.drawable.fork_filter_icon_flower, R.drawable.fork_filter_icon_flower_filled),
	GRID_3X3(R.drawable.fork_filter_icon_grid_3x3, R.drawable.fork_filter_icon_grid_3x3_filled),
	STAR(R.drawable.fork_filter_icon_star, R.drawable.fork_filter_icon_star_filled),
	BUBBLES(R.drawable.fork_filter_icon_bubbles, R.drawable.fork_filter_icon_bubbles_filled),
	BUBBLE(R.drawable.fork_filter_icon_bubble, R.drawable.fork_filter_icon_bubble_filled),
	BUBBLE_POINT(
		R.drawable.fork_filter_icon_bubble_point,
		R.drawable.fork_filter_icon_bubble_point_filled
	),
	CHART(R.drawable.fork_filter_icon_chart, R.drawable.fork_filter_icon_chart_filled),
	MICRO(R.drawable.fork_filter_icon_micro, R.drawable.fork_filter_icon_micro_filled),
	HEADSET(R.drawable.fork_filter_icon_headset, R.drawable.fork_filter_icon_headset_filled),
	CALL(R.drawable.fork_filter_icon_call, R.drawable.fork_filter_icon_call_filled),
	GLOBE(R.drawable.fork_filter_icon_globe, R.drawable.fork_filter_icon_globe_filled),
	FOLDER(R.drawable.fork_filter_icon_folder, R.drawable.fork_filter_icon_folder_filled),
	GALLERY(R.drawable.fork_filter_icon_gallery, R.drawable.fork_filter_icon_gallery_filled),
	CAMERA(R.drawable.fork_filter_icon_camera, R.drawable.fork_filter_icon_camera_filled),
	MASK(R.drawable.fork_filter_icon_mask, R.drawable.fork_filter_icon_mask_filled),
	BALL(R.drawable.fork_filter_icon_ball, R.drawable.fork_filter_icon_ball_filled),
	GEAR(R.drawable.fork_filter_icon_gear, R.drawable.fork_filter_icon_gear_filled),
	GAME(R.drawable.fork_filter_icon_game, R.drawable.fork_filter_icon_game_filled),
	TELEPHONE(R.drawable.fork_filter_icon_telephone, R.drawable.fork_filter_icon_telephone_filled),
	/**
	 * The constant name FLITTER_MOUSE splits a word that the resource names spell as flittermouse.
	 * Because of this, constant names cannot be turned into resource names by lowercasing alone.
	 */
	FLITTER_MOUSE(
		R.drawable.fork_filter_icon_flittermouse,
		R.drawable.fork_filter_icon_flittermouse_filled
	),
	PUMPKIN(R.drawable.fork_filter_icon_pumpkin, R.drawable.fork_filter_icon_pumpkin_filled),
	SECURITY(R.drawable.fork_filter_icon_security, R.drawable.fork_filter_icon_security_filled),
	FAVORITES(R.drawable.fork_filter_icon_favorites, R.drawable.fork_filter_icon_favorites_filled),
	GIFT(R.drawable.fork_filter_icon_gift, R.drawable.fork_filter_icon_gift_filled),
	/**
	 * SUPPORT is followed by the semicolon that ends the constant list. A new constant must go
	 * before that semicolon, and the semicolon then moves after it.
	 */
	SUPPORT(R.drawable.fork_filter_icon_support, R.drawable.fork_filter_icon_support_filled);
}
