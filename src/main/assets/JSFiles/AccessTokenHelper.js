// Run in the page that the identity server posts to the redirect URI (response mode form_post):
// returns the value of its access_token field, or an empty string when there is none.
(function () {
    var fields = document.getElementsByName('access_token');
    return fields.length > 0 ? fields[0].value : '';
})();
